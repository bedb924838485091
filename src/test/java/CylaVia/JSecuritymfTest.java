/*
 * Exercises JSecuritymf's status-code API, where each call returns an int that is zero on success
 * and results are read afterwards through getters. The tests pair known outputs with the nonzero
 * code that each bad input produces, covering PIN blocks, keys stored by jsec_setkeys, PIN and
 * data encryption, record and file MACs, and the log.
 */
package CylaVia;

import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import org.junit.Test;

/* Expected hex from openssl enc -des-ede3 (-cbc for MACs). */
public class JSecuritymfTest {
    static final String TPK = "0123456789ABCDEFFEDCBA9876543210", MACKEY = "1111111111111111";
    static final String PAN = "4000001234567899", BLOCK = "9859240AE52820C3", REC = "XXABCDEFGHIJ";
    /**
     * JUnit 4 makes a new instance for each test, so no stored keys or results carry over between
     * tests.
     */
    JSecuritymf sec = new JSecuritymf();

    @Test
    public void pinBlock() {
        assertEquals("0 " + BLOCK, sec.jsec_genpinblk2(0, "1234", PAN, 16, 0, TPK) + " " + sec.getEPINBLOCK());
        // Lowercase hex passes validation.
        assertEquals(0, sec.jsec_valepinblock(0, BLOCK.toLowerCase(), 16, 0, TPK));
        assertEquals(3, sec.jsec_genpinblk2(0, "12", PAN, 16, 0, TPK));
        // An 11-digit PAN returns 11.
        assertEquals(11, sec.jsec_genpinblk2(0, "1234", "40000012345", 16, 0, TPK));
        assertEquals(2, sec.jsec_genpinblk2(0, "1234", PAN, 8, 0, TPK));
        assertEquals(15, sec.jsec_genpinblk2(0, "1234", PAN, 16, 0, "0123"));
        // A 16-character block with non-hex characters returns 2.
        assertEquals(2, sec.jsec_valepinblock(0, REC + "XXXX", 16, 0, TPK));
        // A block checked under a different key returns 12.
        assertEquals(12, sec.jsec_valepinblock(0, BLOCK, 16, 0, MACKEY));
    }

    @Test
    public void keptKeys() {
        // A check value that is off by its last digit returns 17.
        assertEquals(17, sec.jsec_setkeys(TPK, MACKEY, 0, "08D7B5"));
        assertEquals(0, sec.jsec_setkeys(TPK, MACKEY, 0, "08d7b4"));
        // The empty key here and the null key below fall back to the keys stored above, so the
        // expected values match the explicit-key tests.
        sec.jsec_genpinblk2(0, "1234", PAN, 16, 0, "");
        sec.jsec_genMACregistro(0, REC, 2, 10, 0, null);
        assertEquals(BLOCK + "AB438AF0", sec.getEPINBLOCK() + sec.getMACReg());
    }

    @Test
    public void cipher() {
        assertEquals("0 45034612A3096884", sec.jsec_cifrarpinppv(0, "1234", 4, 0, TPK) + " " + sec.getPINPVVCif());
        assertEquals("0 1234", sec.jsec_descifrarpinppv(0, sec.getPINPVVCif(), 16, 0, TPK) + " " + sec.getPINPVVDecif());
        assertEquals(3, sec.jsec_descifrarpinppv(0, "45034612A309", 12, 0, TPK));
        // The 11 bytes fill two 8-byte blocks, so the result is 32 hex characters.
        assertEquals("0 71EE0202CD788EC88FF054CCF52920C8", sec.jsec_cifrardato(0, "HELLO WORLD", 11, 0, TPK) + " " + sec.getDatoCif());
        assertEquals(4, sec.jsec_cifrardato(0, "HELLO WORLD", 0, 0, TPK));
    }

    @Test
    public void recordMac() {
        // The offset of 2 and length of 10 select ABCDEFGHIJ and skip the XX prefix.
        assertEquals("0 AB438AF0", sec.jsec_genMACregistro(0, REC, 2, 10, 0, MACKEY) + " " + sec.getMACReg());
        assertEquals(0, sec.jsec_valMACregistro(0, REC, 2, 10, "ab438af0", 0, MACKEY));
        assertEquals(7, sec.jsec_valMACregistro(0, REC, 2, 10, "AB438AF1", 0, MACKEY));
        assertEquals(5, sec.jsec_valMACregistro(0, REC, 2, 10, "AB438A", 0, MACKEY));
        assertEquals(6, sec.jsec_genMACregistro(0, REC, 13, 1, 0, MACKEY));
        // 2 + 11 runs one character past the 12-character record.
        assertEquals(4, sec.jsec_genMACregistro(0, REC, 2, 11, 0, MACKEY));
        assertEquals(16, sec.jsec_genMACregistro(0, REC, 2, 10, 0, "11"));
    }

    @Test
    public void fileMac() throws Exception {
        String f = Files.writeString(Files.createTempFile("mac", ""), "0123456789ABCDEFGHIJ").toString();
        // Record-MAC state is already set here, yet the file MAC still matches.
        sec.jsec_genMACregistro(0, REC, 2, 10, 0, MACKEY);
        assertEquals("0 A60E8C18", sec.jsec_genMACarchivo(0, f, 4, 0, MACKEY) + " " + sec.getMACArch());
        assertEquals(0, sec.jsec_valMACarchivo(0, f, 4, "A60E8C18", 0, MACKEY));
        // A file that does not exist returns 8.
        assertEquals(8, sec.jsec_genMACarchivo(0, f + "x", 4, 0, MACKEY));
    }

    @Test
    public void logAndStrerror() throws Exception {
        var d = Files.createTempDirectory("log");
        // A directory that does not exist returns 2.
        assertEquals(2, sec.jsec_setenvironment(d + "/x", "ERROR"));
        sec.jsec_setenvironment(d.toString(), "ERROR");
        sec.jsec_genpinblk2(0, "1234", PAN, 16, 0, TPK);
        sec.jsec_genpinblk2(0, "12", PAN, 16, 0, TPK);
        // Only the failing call is logged, written as function, code and message.
        assertEquals("jsec_genpinblk2 3 Longitud de PIN invalida\n", Files.readString(d.resolve("jsecbas_mf.log")));
        assertEquals("4 Longitud de data invalida", sec.jsec_strerror(4) + " " + sec.getStrError());
        assertEquals(2, sec.jsec_strerror(18));
    }
}
