/*
 * Stand-in for libnetid.so, the plug-in core behind com.brasavo.netid.sdk.Interface (the maker's
 * native library). It keeps plain state and reaches the readers' cards through the Interface statics.
 *
 * load(deviceID, settings, userSettings, generators, trace): keeps its arguments as the properties
 *   DeviceID, Settings, UserSettings and Generators, reads the Name=Value lines of the settings file
 *   (lines starting with # are comments) into properties and answers 1; 0 when the file cannot be
 *   read or holds another kind of line. Caches the Interface and Generator classes.
 * getProperty/setProperty: a name-to-value table; Version is the stand-in's version, Readers lists
 *   the slot handles. enumProperty("names", prefix): the names beginning with prefix, comma separated.
 * readerAdd/readerRemove: hand out and free the slot handles 1, 2, 3, ...
 * invoke(command) answers 0 on success:
 *   "send HEX [SLOT]"  sends the APDU to the first slot with a card, or to SLOT: present, open, send,
 *               close; keeps Slot, ATR, Protocol and Response (hex). 1 no card, 2 open failed,
 *               3 no answer, 4 bad APDU
 *   "random N"  N bytes from Generator.generateRandom, kept in Random (hex); 5 on failure
 *   "rsa BITS"  P|Q from Generator.generateKeyRSA (exponent 65537), kept in KeyRSA (hex); 5 on failure
 *   anything else answers -1. With the trace flag, each command is traced through Interface.trace.
 * release() drops the state.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MAXP 64
#define MAXS 16

static char *pname[MAXP], *pval[MAXP];
static int slots[MAXS], nextSlot = 1, trace;
static pthread_mutex_t mu = PTHREAD_MUTEX_INITIALIZER;
static jclass cIf, cGen;
static jmethodID mPresent, mOpen, mSend, mClose, mTrace, mRandom, mRSA;

static void put(const char *n, const char *v)
{
	int i, f = -1;
	pthread_mutex_lock(&mu);
	for (i = 0; i < MAXP && !(pname[i] && !strcmp(pname[i], n)); i++)
		if (!pname[i] && f < 0)
			f = i;
	if (i == MAXP && f >= 0)
		pname[i = f] = strdup(n);
	if (i < MAXP) {
		free(pval[i]);
		pval[i] = strdup(v);
	}
	pthread_mutex_unlock(&mu);
}

static char *str(JNIEnv *env, jstring s)
{
	const char *c;
	char *r;
	if (!s)
		return strdup("");
	c = (*env)->GetStringUTFChars(env, s, NULL);
	r = strdup(c);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return r;
}

static void putj(JNIEnv *env, const char *n, jstring v)
{
	char *s = str(env, v);
	put(n, s);
	free(s);
}

static void putHex(JNIEnv *env, const char *n, jbyteArray a)
{
	int i, len = (*env)->GetArrayLength(env, a);
	jbyte *b = (*env)->GetByteArrayElements(env, a, NULL);
	char *s = malloc(2 * len + 1);
	for (i = 0; i < len; i++)
		sprintf(s + 2 * i, "%02X", (unsigned char)b[i]);
	s[2 * len] = 0;
	(*env)->ReleaseByteArrayElements(env, a, b, JNI_ABORT);
	put(n, s);
	free(s);
}

static int failed(JNIEnv *env)
{
	if (!(*env)->ExceptionCheck(env))
		return 0;
	(*env)->ExceptionClear(env);
	return 1;
}

static void dropState(JNIEnv *env)
{
	int i;
	pthread_mutex_lock(&mu);
	for (i = 0; i < MAXP; i++) {
		free(pname[i]);
		free(pval[i]);
		pname[i] = pval[i] = NULL;
	}
	memset(slots, 0, sizeof slots);
	pthread_mutex_unlock(&mu);
	if (cIf)
		(*env)->DeleteGlobalRef(env, cIf);
	if (cGen)
		(*env)->DeleteGlobalRef(env, cGen);
	cIf = cGen = NULL;
}

static int readSettings(const char *path)
{
	char line[512], *eq, *end;
	int ok = 1;
	FILE *f;
	if (!*path)
		return 1;
	if (!(f = fopen(path, "r")))
		return 0;
	while (ok && fgets(line, sizeof line, f)) {
		for (end = line + strlen(line); end > line && (end[-1] == '\n' || end[-1] == '\r'); )
			*--end = 0;
		if (!*line || *line == '#')
			continue;
		if ((eq = strchr(line, '=')) && eq != line) {
			*eq = 0;
			put(line, eq + 1);
		} else
			ok = 0;
	}
	fclose(f);
	return ok;
}

JNIEXPORT jint JNICALL Java_com_brasavo_netid_sdk_Interface_load(JNIEnv *env, jobject self, jstring device,
	jstring settings, jstring user, jstring info, jboolean tr)
{
	char *path = str(env, settings);
	int ok;
	dropState(env);
	cIf = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/brasavo/netid/sdk/Interface"));
	cGen = (*env)->NewGlobalRef(env, (*env)->FindClass(env, "com/brasavo/netid/sdk/Generator"));
	mPresent = (*env)->GetStaticMethodID(env, cIf, "cardPresent", "(I)Z");
	mOpen = (*env)->GetStaticMethodID(env, cIf, "cardOpen", "(I[I)[B");
	mSend = (*env)->GetStaticMethodID(env, cIf, "cardSend", "(I[B)[B");
	mClose = (*env)->GetStaticMethodID(env, cIf, "cardClose", "(I)V");
	mTrace = (*env)->GetStaticMethodID(env, cIf, "trace", "(Ljava/lang/String;)V");
	mRandom = (*env)->GetStaticMethodID(env, cGen, "generateRandom", "([B[BI)[B");
	mRSA = (*env)->GetStaticMethodID(env, cGen, "generateKeyRSA", "([B[BI)[B");
	trace = tr;
	putj(env, "DeviceID", device);
	put("Settings", path);
	putj(env, "UserSettings", user);
	putj(env, "Generators", info);
	ok = readSettings(path);
	free(path);
	return ok;
}

JNIEXPORT void JNICALL Java_com_brasavo_netid_sdk_Interface_release(JNIEnv *env, jobject self)
{
	dropState(env);
}

JNIEXPORT jstring JNICALL Java_com_brasavo_netid_sdk_Interface_getProperty(JNIEnv *env, jobject self, jstring key)
{
	char *k = str(env, key), buf[MAXS * 12] = "";
	jstring r = NULL;
	int i;
	pthread_mutex_lock(&mu);
	if (!strcmp(k, "Version"))
		strcpy(buf, "netid stand-in 1.0");
	else if (!strcmp(k, "Readers")) {
		for (i = 0; i < MAXS; i++)
			if (slots[i])
				sprintf(buf + strlen(buf), "%s%d", *buf ? "," : "", slots[i]);
	}
	for (i = 0; i < MAXP; i++)
		if (pname[i] && !strcmp(pname[i], k))
			r = (*env)->NewStringUTF(env, pval[i]);
	pthread_mutex_unlock(&mu);
	if (!r && (*buf || !strcmp(k, "Readers")))
		r = (*env)->NewStringUTF(env, buf);
	free(k);
	return r;
}

JNIEXPORT void JNICALL Java_com_brasavo_netid_sdk_Interface_setProperty(JNIEnv *env, jobject self, jstring key, jstring value)
{
	char *k = str(env, key);
	putj(env, k, value);
	free(k);
}

JNIEXPORT jstring JNICALL Java_com_brasavo_netid_sdk_Interface_enumProperty(JNIEnv *env, jobject self, jstring op, jstring name)
{
	char *o = str(env, op), *p = str(env, name), buf[4096] = "";
	jstring r = NULL;
	int i;
	if (!strcmp(o, "names")) {
		pthread_mutex_lock(&mu);
		for (i = 0; i < MAXP; i++)
			if (pname[i] && !strncmp(pname[i], p, strlen(p)) && strlen(buf) + strlen(pname[i]) + 2 < sizeof buf)
				sprintf(buf + strlen(buf), "%s%s", *buf ? "," : "", pname[i]);
		pthread_mutex_unlock(&mu);
		r = (*env)->NewStringUTF(env, buf);
	}
	free(o);
	free(p);
	return r;
}

JNIEXPORT jint JNICALL Java_com_brasavo_netid_sdk_Interface_readerAdd(JNIEnv *env, jobject self)
{
	int i, h = 0;
	pthread_mutex_lock(&mu);
	for (i = 0; i < MAXS && slots[i]; i++)
		;
	if (i < MAXS)
		h = slots[i] = nextSlot++;
	pthread_mutex_unlock(&mu);
	return h;
}

JNIEXPORT void JNICALL Java_com_brasavo_netid_sdk_Interface_readerRemove(JNIEnv *env, jobject self, jint handle)
{
	int i;
	pthread_mutex_lock(&mu);
	for (i = 0; i < MAXS; i++)
		if (handle && slots[i] == handle)
			slots[i] = 0;
	pthread_mutex_unlock(&mu);
}

static int nib(char c)
{
	c |= 32;
	return (c >= '0' && c <= '9') ? c - '0' : (c >= 'a' && c <= 'f') ? c - 'a' + 10 : -1;
}

static int sendApdu(JNIEnv *env, const char *hex)
{
	unsigned char apdu[300];
	int list[MAXS], n = 0, k = 0, i, v, want;
	jintArray proto;
	jbyteArray atr, cmd, rsp;
	char num[16];
	while (n < (int)sizeof apdu && nib(hex[2 * n]) >= 0 && nib(hex[2 * n + 1]) >= 0) {
		apdu[n] = nib(hex[2 * n]) * 16 + nib(hex[2 * n + 1]);
		n++;
	}
	if (n < 4 || (hex[2 * n] && hex[2 * n] != ' '))
		return 4;
	want = atoi(hex + 2 * n);
	pthread_mutex_lock(&mu);
	for (i = 0; i < MAXS; i++)
		if (slots[i] && (!want || slots[i] == want))
			list[k++] = slots[i];
	pthread_mutex_unlock(&mu);
	for (i = 0; i < k; i++) {
		if (!(*env)->CallStaticBooleanMethod(env, cIf, mPresent, list[i]) || failed(env))
			continue;
		sprintf(num, "%d", list[i]);
		put("Slot", num);
		proto = (*env)->NewIntArray(env, 1);
		atr = (*env)->CallStaticObjectMethod(env, cIf, mOpen, list[i], proto);
		if (failed(env) || !atr)
			return 2;
		putHex(env, "ATR", atr);
		(*env)->GetIntArrayRegion(env, proto, 0, 1, &v);
		put("Protocol", v ? "T=1" : "T=0");
		cmd = (*env)->NewByteArray(env, n);
		(*env)->SetByteArrayRegion(env, cmd, 0, n, (jbyte *)apdu);
		rsp = (*env)->CallStaticObjectMethod(env, cIf, mSend, list[i], cmd);
		if (failed(env))
			rsp = NULL;
		(*env)->CallStaticVoidMethod(env, cIf, mClose, list[i]);
		failed(env);
		if (!rsp)
			return 3;
		putHex(env, "Response", rsp);
		return 0;
	}
	return 1;
}

static int generate(JNIEnv *env, jmethodID m, const char *prop, jbyte *info, int len, int max)
{
	jbyteArray in = (*env)->NewByteArray(env, len), seed = (*env)->NewByteArray(env, 0), out;
	(*env)->SetByteArrayRegion(env, in, 0, len, info);
	out = (*env)->CallStaticObjectMethod(env, cGen, m, in, seed, max);
	if (failed(env) || !out)
		return 5;
	putHex(env, prop, out);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_brasavo_netid_sdk_Interface_invoke(JNIEnv *env, jobject self, jstring command)
{
	char *c = str(env, command);
	int n, r = -1;
	jbyte info[7] = { 0, 0, 0, 0, 1, 0, 1 };
	if (trace && cIf) {
		(*env)->CallStaticVoidMethod(env, cIf, mTrace, command);
		failed(env);
	}
	if (!cIf)
		r = -1;
	else if (!strncmp(c, "send ", 5))
		r = sendApdu(env, c + 5);
	else if (sscanf(c, "random %d", &n) == 1)
		r = generate(env, mRandom, "Random", info, 0, n);
	else if (sscanf(c, "rsa %d", &n) == 1) {
		info[0] = n & 0xFF;
		info[1] = (n >> 8) & 0xFF;
		r = generate(env, mRSA, "KeyRSA", info, 7, n / 8);
	}
	free(c);
	return r;
}
