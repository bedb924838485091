/*
 * Builds an encrypted PIN block from the PIN, PAN and key given as arguments, prints its code,
 * message and block, then validates that block.
 */
import CylaVia.JSecuritymf;

/* Generates a PIN block, then validates it. */
public class Example {
    public static void main(String[] args) {
        JSecuritymf sec = new JSecuritymf();
        System.out.println(sec.jsec_genpinblk2(0, args[0], args[1], 16, 0, args[2]) + " " + sec.getStrError()
            + " " + sec.getEPINBLOCK());
        System.out.println(sec.jsec_valepinblock(0, sec.getEPINBLOCK(), 16, 0, args[2]) + " " + sec.getStrError());
    }
}
