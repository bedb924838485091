/* Stand-in for the native security library jsecbas_mf: the JNI exports of CylaVia.JSecuritymf,
   ciphering in software with OpenSSL (3DES) in place of the security module. */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <openssl/evp.h>

static FILE *lg;
static int eo, np;
static char tpk[49], mk[49], *pool[8];
#define U(s) (*e)->NewStringUTF(e, s)
#define R(c) ret(e, o, fn, c)
#define F(n, ...) JNIEXPORT jint JNICALL Java_CylaVia_JSecuritymf_jsec_1##n(JNIEnv *e, jobject o, __VA_ARGS__) { const char *fn = "jsec_" #n;

/* s copied ("" for null), freed eight copies later */
static char *S(JNIEnv *e, jstring s) {
	const char *u = s ? (*e)->GetStringUTFChars(e, s, 0) : "";
	free(pool[np % 8]);
	char *r = pool[np++ % 8] = strdup(u);
	if (s) (*e)->ReleaseStringUTFChars(e, s, u);
	return r;
}

static void put(JNIEnv *e, jobject o, const char *s, jobject v, const char *i, int n) {
	jclass c = (*e)->GetObjectClass(e, o);
	(*e)->SetObjectField(e, o, (*e)->GetFieldID(e, c, s, "Ljava/lang/String;"), v);
	if (i) (*e)->SetIntField(e, o, (*e)->GetFieldID(e, c, i, "I"), n);
}

static jint ret(JNIEnv *e, jobject o, const char *fn, int c) {
	jfieldID f = (*e)->GetFieldID(e, (*e)->GetObjectClass(e, o), "message", "[Ljava/lang/String;");
	jstring m = (*e)->GetObjectArrayElement(e, (*e)->GetObjectField(e, o, f), c);
	put(e, o, "strRetMsg", m, "intRetCode", c);
	if (lg && (c || !eo)) fprintf(lg, "%s %d %s\n", fn, c, S(e, m)), fflush(lg);
	return c;
}

static void tohex(const unsigned char *b, int n, char *h) { for (int i = 0; i < n; i++) sprintf(h + 2 * i, "%02X", b[i]); }

/* n bytes from h; 0 where h is not 2n hex digits */
static int unhex(const char *h, unsigned char *b, int n) {
	if (strlen(h) != 2 * n || strspn(h, "0123456789abcdefABCDEF") != 2 * n) return 0;
	for (int i = 0; i < n; i++) sscanf(h + 2 * i, "%2hhx", b + i);
	return 1;
}

/* 3DES in place with key k, or else kept; -1 for a bad key */
static int des3(const char *k, const char *kept, unsigned char *b, int n, int enc, int cbc) {
	unsigned char kb[24], iv[8] = {0};
	int l = strlen(k = *k ? k : kept);
	if ((!l || l % 16 || l > 48) || !unhex(k, kb, l / 2)) return -1;
	if (l == 16) memcpy(kb + 8, kb, 8);
	if (l < 48) memcpy(kb + 16, kb, 8);
	EVP_CIPHER_CTX *c = EVP_CIPHER_CTX_new();
	EVP_CipherInit_ex(c, cbc ? EVP_des_ede3_cbc() : EVP_des_ede3_ecb(), 0, kb, iv, enc);
	EVP_CIPHER_CTX_set_padding(c, 0);
	EVP_CipherUpdate(c, b, &l, b, n);
	EVP_CIPHER_CTX_free(c);
	return 0;
}

/* PIN/PVV and data, zero-filled, to hex; or from hex, trailing zeros dropped */
static int ciph(JNIEnv *e, jobject o, jstring d, int len, jstring k, int dec, int le, const char *sf, const char *lf) {
	char *D = S(e, d), *K = S(e, k);
	if (len <= 0 || len != strlen(D)) return le;
	int n = dec ? len / 2 : (len + 7) / 8 * 8, r = 0;
	unsigned char *b = calloc(3 * n + 1, 1);
	if (dec && (len % 16 || !unhex(D, b, n))) r = le;
	else if (des3(K, tpk, dec ? b : memcpy(b, D, len), n, !dec, 0)) r = 15;
	else if (dec) {
		while (n && !b[n - 1]) n--;
		put(e, o, sf, U((char *)b), lf, n);
	} else {
		tohex(b, n, (char *)b + n);
		put(e, o, sf, U((char *)b + n), lf, 2 * n);
	}
	free(b);
	return r;
}

/* Record or file MAC into field f, or checked against m */
static int mac(JNIEnv *e, jobject o, jstring d, int file, long off, long len, jstring m, jstring k, const char *f) {
	char *D = S(e, d), *K = S(e, k), *M = f ? 0 : S(e, m), h[9];
	unsigned char *b = 0, *z = 0;
	long t = strlen(D), n;
	int r = M && strlen(M) != 8 ? 5 : 0;
	FILE *fp = r || !file ? 0 : fopen(D, "rb");
	if (fp) {
		for (t = 0; b = realloc(b, t + 4096), (n = fread(b + t, 1, 4096, fp)) > 0; t += n);
		r = ferror(fp) ? 8 : 0;
		fclose(fp);
		len = t - off;
	} else if (!r && file) r = 8;
	if (!r) r = off < 0 || off > t ? 6 : len <= 0 || off + len > t ? 4 : 0;
	if (!r) {
		n = (len + 7) / 8 * 8;
		memcpy(z = calloc(n, 1), (file ? (char *)b : D) + off, len);
		if (des3(K, mk, z, n, 1, 1)) r = 16;
		else {
			tohex(z + n - 8, 4, h);
			if (f) put(e, o, f, U(h), 0, 0);
			else if (strcasecmp(M, h)) r = 7;
		}
	}
	free(b); free(z);
	return r;
}

F(setenvironment, jstring d, jstring l)
	char *D = S(e, d), p[strlen(D) + 16];
	sprintf(p, "%s/jsecbas_mf.log", D);
	if (lg) fclose(lg);
	lg = *D ? fopen(p, "a") : 0;
	eo = !strcmp(S(e, l), "ERROR");
	return R(lg ? 0 : 2);
}

F(setkeys, jstring t, jstring m, jint fmt, jstring v)
	char *T = S(e, t), *M = S(e, m), *V = S(e, v), h[7];
	unsigned char z[8] = {0};
	int r = des3(T, "", z, 8, 1, 0) ? 15 : des3(M, "", z, 0, 1, 0) ? 16 : 0;
	tohex(z, 3, h);
	if (!r && *V && strcasecmp(V, h)) r = 17;
	if (!r) strcpy(tpk, T), strcpy(mk, M);
	return R(r);
}

F(genpinblk2, jint me, jstring p, jstring a, jint bl, jint rs, jstring k)
	char *P = S(e, p), h[17];
	int pl = strlen(P), al = strlen(S(e, a));
	unsigned char b[8];
	int r = pl < 4 || pl > 12 || strspn(P, "0123456789") != pl ? 3 : al < 12 || al > 19 ? 11 : bl != 16 ? 2 : 0;
	snprintf(h, 17, "2%X%sFFFFFFFFFFFFFF", pl, P);
	unhex(h, b, 8);
	if (!r && des3(S(e, k), tpk, b, 8, 1, 0)) r = 15;
	if (!r) tohex(b, 8, h), put(e, o, "strEPINBLOCK", U(h), 0, 0);
	return R(r);
}

F(valepinblock, jint me, jstring p, jint bl, jint rs, jstring k)
	char h[17];
	unsigned char b[8] = {0};
	int r = bl != 16 || !unhex(S(e, p), b, 8) ? 2 : des3(S(e, k), tpk, b, 8, 0, 0) ? 15 : 0, n = b[0] - 0x20;
	tohex(b, 8, h);
	if (!r && (n < 4 || n > 12 || strspn(h + 2, "0123456789") < n || strspn(h + 2 + n, "F") != 14 - n)) r = 12;
	return R(r);
}

#define C(n, dec, le, f) F(n, jint me, jstring d, jint l, jint rs, jstring k) return R(ciph(e, o, d, l, k, dec, le, "str" f, "intLen" f)); }
C(cifrarpinppv, 0, 3, "PINPVVCif")
C(descifrarpinppv, 1, 3, "PINPVVDecif")
C(cifrardato, 0, 4, "DatoCif")
F(genMACregistro, jint me, jstring d, jint off, jint l, jint fmt, jstring k) return R(mac(e, o, d, 0, off, l, 0, k, "strMACReg")); }
F(valMACregistro, jint me, jstring d, jint off, jint l, jstring m, jint fmt, jstring k) return R(mac(e, o, d, 0, off, l, m, k, 0)); }
F(genMACarchivo, jint me, jstring p, jint off, jint fmt, jstring k) return R(mac(e, o, p, 1, off, 0, 0, k, "strMACArch")); }
F(valMACarchivo, jint me, jstring p, jint off, jstring m, jint fmt, jstring k) return R(mac(e, o, p, 1, off, 0, m, k, 0)); }
F(strerror, jint c) return R(c < 0 || c > 17 ? 2 : c); }
