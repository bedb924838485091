/*
 * Loads a native security library when the class is first initialized and exposes its operations
 * as native methods that each return an int code: PIN block creation and checking, PIN/PVV
 * encryption and decryption, data encryption, MAC generation and validation for a record or a
 * file, key loading and error lookup. The getters only read private output fields, and no Java
 * code in this class writes them, so they hold null or zero until something other than this Java
 * code sets them.
 */
package CylaVia;

import java.util.logging.Level;
import java.util.logging.Logger;

public class JSecuritymf{
    //ENTRADAS
    private String strLogDir;
    private String strLogLevel;
    private String strPIN;
    private String strPAN;
    private String strEPINBLOCK;
    private String strReservado;
    private String strTramaln;
    private String strPINPVVCif;
    private String strPINPVVDecif;
    private String strDato;
    private String strDatoCif;
    private String strMACReg;
    private String strMACArch;
    private String strPathFile;
    private String strTPK;
    private int intLenEPINBLOCK;
    private int intLenPINPVVCif;
    private int intLenPINPVVDecif;
    private int intLenDatoCif;
    private int intOffSet;
    private int intLenDato;
    private int intLenTrama;
    private int intReservado;
    private int intMetodo;
    private int intFormat;
    //SALIDAS
    private int intRetCode;
    private String strRetMsg;
    
    /**
     * Eighteen Spanish messages, with index 0 the success text and later entries covering invalid
     * license, parameter, length, offset, method, format, MAC and key errors.
     */
    String[] message = new String[]{"Operacion Satisfactoria","Licencia invalida"
    ,"Parametro invalido","Longitud de PIN invalida",
    "Longitud de data invalida","Longitud de MAC invalida",
    "Valor de offset invalido","Mac en trama invalida y parametro no coinciden",
    "Error al validar/validar MAC","Metodo no soportado",
    "Formato no soportado","Longitud de PAN invalida",
    "Error al generar PIN Block","Error de comunicacion con SIX",
    "Error aplicativo al realizar IDK","Longitud de la TPK invalida",
    "Longitud de la MAC Key invalida","Error al cargar las llaves de cifrado"
};
    static {
        try{
            	// The plain name is tried first, and System.loadLibrary maps it to the platform
            	// file name, for example libjsecbas_mf.so on Linux.
            	System.loadLibrary("jsecbas_mf");
                Logger.getLogger("com.novatronic.secpin").log(Level.INFO, "Library loaded from jsecbas_mf");
        }catch (UnsatisfiedLinkError ex){
            	// Reintenta con el nombre que incluye el prefijo "lib"
            	Logger.getLogger("com.novatronic.secpin").log(Level.INFO, ex.getMessage());
            	// If this second attempt also fails, its UnsatisfiedLinkError escapes the static
            	// block: the first use of the class throws ExceptionInInitializerError and later
            	// uses throw NoClassDefFoundError.
            	System.loadLibrary("libjsecbas_mf");
            	Logger.getLogger("com.novatronic.secpin").log(Level.INFO, "Library loaded from libjsecbas_mf");           
        }
    }
    
    /*
    Sinopsis : Setea directorio y nivel de logs
    */
    public native int jsec_setenvironment (String pLOG_PATHDIR, String pLog_Level);
    
    /*
    Sinopsis : Crea el Format ID=2 del PIN BLOCK
    */
    public native int jsec_genpinblk2 (int pMETHOD,String pPIN, String pPAN,int pEPINBLOCKLen,int Reservado, String pKEY);
    
    /*
    Sinopsis : Valida format ID pinBlock
    */
    public native int jsec_valepinblock (int pMETHOD,String pEPINBLOCK, int EPINBLOCKLen, int Reservado,String pKEY);
    
    /**
     * Like every native method here, this has no Java body; it is bound to the loaded library on
     * first call and throws UnsatisfiedLinkError if no matching symbol exists.
     */
    public native int jsec_cifrarpinppv (int pMETHOD,String pPINPVV, int pPINPVVLen, int Reservado, String pKEY);
           
    public native int jsec_descifrarpinppv (int pMETHOD,String pPINPVVCif, int pPINPVVCifLen, int Reservado, String pKEY);
    
    public native int jsec_cifrardato (int pMETHOD, String pDATO, int pDATOLen, int pFORMAT, String pKEY);
    
    /**
     * The record MAC works on a data string with an offset and length, while jsec_genMACarchivo
     * below takes a file path and offset instead.
     */
    public native int jsec_genMACregistro (int pMETHOD, String pDATO, int pOFFSET, int pDATOLen, int pFORMAT, String pKEY);
    
    public native int jsec_genMACarchivo (int pMETHOD, String pPATHFILE, int pOFFSET, int pFORMAT, String pKEY);
    
    public native int jsec_valMACregistro (int pMETHOD, String pDATO, int pOFFSET, int pDATOLen, 
        String pMAC, int pFORMAT, String pKEY);
    public native int jsec_valMACarchivo (int pMETHOD, String pPATHFILE, int pOFFSET, String pMAC, int pFORMAT, String pKEY);
    
    /**
     * Loads the TPK and MAC key together with a format code and a check value string.
     */
    public native int jsec_setkeys(String pTPK, String pMACKEY, int pFORMAT,String pCHKV);
    
    /**
     * Returns only an int, and the text returned by getStrError comes from strRetMsg, not from
     * this call's result.
     */
    public native int jsec_strerror(int pCodeMSG);
    
    public String getEPINBLOCK(){
        return(strEPINBLOCK);
    }
    public String getPINPVVCif(){
        return(strPINPVVCif);
    }
    public int getLenPINPVVCif(){
        return(intLenPINPVVCif);
    }
    public String getPINPVVDecif(){
        return(strPINPVVDecif);
    }
    public int getLenPINPVVDecif(){
        return(intLenPINPVVDecif);
    }
    
    public String getDatoCif(){
        String strDato = this.strDatoCif;
        return(strDato);
    }
    public int getLenDatoCif(){
        int intLen = this.intLenDatoCif;
        return(intLen);
    }
    public String getMACReg(){
        String strMac = this.strMACReg;
        return(strMac);
    }
    public String getMACArch(){
        String strMac = this.strMACArch;
        return(strMac);
    }
    /**
     * Reads strRetMsg directly rather than indexing the message array.
     */
    public String getStrError(){
        String strError = this.strRetMsg;
        return(strError);
    }
}
