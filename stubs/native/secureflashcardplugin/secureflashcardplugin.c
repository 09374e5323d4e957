/*
 * Stand-in for libsecureflashcardplugin.so, the microSD secure flash card driver behind
 * com.dravozo.sfclibrary.SfcTerminal (session lock) and
 * com.galrovio.openmobileapi.service.terminals.pluginterminal.SfcTerminal (card access).
 * Host tests only, never packaged. The lock is an flock on the lock file. The card is present in a
 * directory that holds an entry named "sfccard"; an empty TransmitFC command requests the card
 * (answer: its ATR + 90 00) and the next one releases it. Requested, the card answers APDUs by the
 * rules of the SIM stand-in (org.simalliance.openmobileapi.Reader): SELECT by AID 90 00, UPDATE/READ
 * BINARY on a 1024-byte memory, 6B 00 past it, 67 00 on a wrong length, 6D 00 for any other INS.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdio.h>
#include <string.h>
#include <sys/file.h>
#include <unistd.h>

static int opened, requested;
static unsigned char memory[1024];
static const unsigned char atr[] = { 0x3B, 0x00 };

static void fail(JNIEnv *env, const char *msg) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
}

static jbyteArray bytes(JNIEnv *env, const unsigned char *b, int n) {
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) b);
	return a;
}

static jbyteArray sw(JNIEnv *env, int s) {
	unsigned char b[2] = { (unsigned char) (s >> 8), (unsigned char) s };
	return bytes(env, b, 2);
}

JNIEXPORT jint JNICALL Java_com_dravozo_sfclibrary_SfcTerminal_acquireLock(JNIEnv *env, jclass c, jstring path, jboolean blocking) {
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	int fd = open(p, O_RDWR | O_CREAT, 0644);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (fd < 0)
		return -1;
	if (flock(fd, blocking ? LOCK_EX : LOCK_SH | LOCK_NB) != 0) {
		close(fd);
		return -1;
	}
	return fd;
}

JNIEXPORT jboolean JNICALL Java_com_dravozo_sfclibrary_SfcTerminal_releaseLock(JNIEnv *env, jclass c, jint handle) {
	return flock(handle, LOCK_UN) == 0 && close(handle) == 0;
}

JNIEXPORT jint JNICALL Java_com_galrovio_openmobileapi_service_terminals_pluginterminal_SfcTerminal_Version(JNIEnv *env, jclass c) {
	return 100;
}

JNIEXPORT jboolean JNICALL Java_com_galrovio_openmobileapi_service_terminals_pluginterminal_SfcTerminal_Open(JNIEnv *env, jclass c, jstring dir) {
	char card[4096];
	const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
	snprintf(card, sizeof card, "%s/sfccard", d);
	(*env)->ReleaseStringUTFChars(env, dir, d);
	opened = access(card, R_OK) == 0;
	return opened;
}

JNIEXPORT void JNICALL Java_com_galrovio_openmobileapi_service_terminals_pluginterminal_SfcTerminal_Close(JNIEnv *env, jclass c) {
	if (!opened)
		fail(env, "not open");
	opened = 0;
}

JNIEXPORT jbyteArray JNICALL Java_com_galrovio_openmobileapi_service_terminals_pluginterminal_SfcTerminal_TransmitFC(JNIEnv *env, jclass c, jbyteArray cmd) {
	unsigned char r[sizeof atr + 2];
	if (!opened) {
		fail(env, "not open");
		return NULL;
	}
	if ((*env)->GetArrayLength(env, cmd) != 0)
		return sw(env, 0x6D00);
	requested = !requested;
	if (!requested)
		return sw(env, 0x9000);
	memcpy(r, atr, sizeof atr);
	r[sizeof atr] = 0x90;
	r[sizeof atr + 1] = 0;
	return bytes(env, r, sizeof r);
}

JNIEXPORT jbyteArray JNICALL Java_com_galrovio_openmobileapi_service_terminals_pluginterminal_SfcTerminal_TransmitSE(JNIEnv *env, jclass c, jbyteArray cmd) {
	unsigned char a[512], r[258];
	int len = (*env)->GetArrayLength(env, cmd), off, n;
	if (!opened || !requested) {
		fail(env, "secure element not requested");
		return NULL;
	}
	if (len < 4 || len > (int) sizeof a)
		return sw(env, 0x6700);
	(*env)->GetByteArrayRegion(env, cmd, 0, len, (jbyte *) a);
	off = a[2] << 8 | a[3];
	n = len > 4 ? a[4] : 0;
	switch (a[1]) {
	case 0xA4:
		return sw(env, a[2] == 0x04 ? 0x9000 : 0x6A86);
	case 0xD6:
		if (len < 5 + n)
			return sw(env, 0x6700);
		if (off + n > (int) sizeof memory)
			return sw(env, 0x6B00);
		memcpy(memory + off, a + 5, n);
		return sw(env, 0x9000);
	case 0xB0:
		if (n == 0)
			n = 256;
		if (off + n > (int) sizeof memory)
			return sw(env, 0x6B00);
		memcpy(r, memory + off, n);
		r[n] = 0x90;
		r[n + 1] = 0;
		return bytes(env, r, n + 2);
	default:
		return sw(env, 0x6D00);
	}
}

JNIEXPORT void JNICALL Java_com_galrovio_openmobileapi_service_terminals_pluginterminal_SfcTerminal_KeepAlive(JNIEnv *env, jclass c) {
	if (!opened)
		fail(env, "not open");
}
