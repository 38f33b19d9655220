/*
 * Stand-in for libCardLibrary, the phone's secure card store and card OS.
 * It keeps one card record and its offline history in memory for the life of the process,
 * and answers the reader's purchase commands (80 50, 80 54) as a stored-value card does.
 * Nothing is written to disk; delete() wipes it all.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define RECORD_MIN 64
#define BALANCE_AT 42
#define HISTORY_SIZE 16

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static unsigned char *record = NULL;	/* the card record, balance live at 42..45 */
static jsize record_len = 0;
static unsigned char *history = NULL;	/* 16-byte records: amount|balance after|terminal|seq */
static jsize history_len = 0;
static unsigned int seq = 0;		/* offline transaction sequence */
static int pending = 0;			/* set by 80 50, used by 80 54 */
static unsigned long pending_amount = 0;
static unsigned char pending_terminal[6];
static unsigned char pending_random[4];
static unsigned long rng = 0;

static unsigned long get_be(const unsigned char *p, int n)
{
	unsigned long v = 0;
	int i;
	for (i = 0; i < n; i++)
		v = (v << 8) | p[i];
	return v;
}

static void put_be(unsigned char *p, unsigned long v, int n)
{
	int i;
	for (i = n - 1; i >= 0; i--) {
		p[i] = (unsigned char) (v & 0xff);
		v >>= 8;
	}
}

/* FNV-1a over the bytes, continuing from h */
static unsigned long mix(unsigned long h, const unsigned char *p, jsize n)
{
	jsize i;
	for (i = 0; i < n; i++) {
		h ^= p[i];
		h = (h * 16777619UL) & 0xffffffffUL;
	}
	return h;
}

static unsigned long next_random(void)
{
	if (rng == 0)
		rng = (((unsigned long) time(NULL) ^ 0x2545F491UL) & 0xffffffffUL) | 1;
	rng ^= (rng << 13) & 0xffffffffUL;
	rng ^= rng >> 17;
	rng ^= (rng << 5) & 0xffffffffUL;
	return rng;
}

/* copies a Java array into a new buffer; NULL for a null array */
static unsigned char *copy_in(JNIEnv *env, jbyteArray a, jsize *len)
{
	unsigned char *buf;
	*len = 0;
	if (a == NULL)
		return NULL;
	*len = (*env)->GetArrayLength(env, a);
	buf = malloc(*len > 0 ? *len : 1);
	if (buf != NULL)
		(*env)->GetByteArrayRegion(env, a, 0, *len, (jbyte *) buf);
	return buf;
}

static jbyteArray copy_out(JNIEnv *env, const unsigned char *p, jsize n)
{
	jbyteArray a = (*env)->NewByteArray(env, n);
	if (a != NULL)
		(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *) p);
	return a;
}

static void clear_history(void)
{
	free(history);
	history = NULL;
	history_len = 0;
	seq = 0;
	pending = 0;
}

/* stores a new card record and clears the history; 0 on success */
static int store(JNIEnv *env, jbyteArray data)
{
	jsize len;
	unsigned char *buf = copy_in(env, data, &len);
	if (buf == NULL)
		return 1;
	if (len < RECORD_MIN) {
		free(buf);
		return 1;
	}
	pthread_mutex_lock(&lock);
	free(record);
	record = buf;
	record_len = len;
	clear_history();
	pthread_mutex_unlock(&lock);
	return 0;
}

JNIEXPORT jint JNICALL Java_com_evmetix_library_CardPackage_create(JNIEnv *env, jobject thiz,
		jbyteArray data)
{
	return store(env, data);
}

JNIEXPORT jint JNICALL Java_com_evmetix_library_CardPackage_update(JNIEnv *env, jobject thiz,
		jbyteArray data)
{
	return store(env, data);
}

JNIEXPORT jint JNICALL Java_com_evmetix_library_CardManage_update(JNIEnv *env, jobject thiz,
		jbyteArray data)
{
	return store(env, data);
}

JNIEXPORT jbyteArray JNICALL Java_com_evmetix_library_CardPackage_query(JNIEnv *env, jobject thiz,
		jbyteArray rand)
{
	jbyteArray result = NULL;
	pthread_mutex_lock(&lock);
	if (record != NULL)
		result = copy_out(env, record, record_len);
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT jint JNICALL Java_com_evmetix_library_CardPackage_state(JNIEnv *env, jobject thiz,
		jbyteArray rand)
{
	jint state;
	pthread_mutex_lock(&lock);
	state = record != NULL ? 0 : 1;
	pthread_mutex_unlock(&lock);
	return state;
}

JNIEXPORT jint JNICALL Java_com_evmetix_library_CardManage_getHistoryCount(JNIEnv *env, jobject thiz)
{
	jint count;
	pthread_mutex_lock(&lock);
	count = history_len / HISTORY_SIZE;
	pthread_mutex_unlock(&lock);
	return count;
}

JNIEXPORT jbyteArray JNICALL Java_com_evmetix_library_CardManage_getHistory(JNIEnv *env, jobject thiz)
{
	jbyteArray result = NULL;
	pthread_mutex_lock(&lock);
	if (history_len > 0)
		result = copy_out(env, history, history_len);
	pthread_mutex_unlock(&lock);
	return result;
}

JNIEXPORT void JNICALL Java_com_evmetix_library_CardManage_delete(JNIEnv *env, jobject thiz)
{
	pthread_mutex_lock(&lock);
	free(record);
	record = NULL;
	record_len = 0;
	clear_history();
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jbyteArray JNICALL Java_com_evmetix_library_CardManage_calProcessKeyParams(JNIEnv *env,
		jobject thiz, jbyteArray rand, jbyteArray device)
{
	unsigned char out[16];
	jsize rand_len, device_len;
	unsigned char *r = copy_in(env, rand, &rand_len);
	unsigned char *d = copy_in(env, device, &device_len);
	unsigned long h;
	int k;
	for (k = 0; k < 4; k++) {
		h = 2166136261UL ^ ((unsigned long) k * 0x9E3779B9UL & 0xffffffffUL);
		h = mix(h, r, r != NULL ? rand_len : 0);
		h = mix(h, d, d != NULL ? device_len : 0);
		put_be(out + k * 4, h, 4);
	}
	free(r);
	free(d);
	return copy_out(env, out, sizeof(out));
}

/* card OS: builds the reply to one command APDU into resp, returns its length */
static int answer(const unsigned char *apdu, jsize len, unsigned char *resp)
{
	unsigned long balance, h;
	unsigned char *grown;

	if (len < 4) {
		resp[0] = 0x67;
		resp[1] = 0x00;
		return 2;
	}
	if (apdu[0] != 0x00 && apdu[0] != 0x80) {
		resp[0] = 0x6E;
		resp[1] = 0x00;
		return 2;
	}
	if (record == NULL) {
		resp[0] = 0x6A;
		resp[1] = 0x82;
		return 2;
	}
	balance = get_be(record + BALANCE_AT, 4);

	if (apdu[0] == 0x80 && apdu[1] == 0x50) {
		/* INITIALIZE FOR PURCHASE: key idx(1) | amount(4) | terminal(6) */
		if (len < 16) {
			resp[0] = 0x67;
			resp[1] = 0x00;
			return 2;
		}
		pending = 0;
		pending_amount = get_be(apdu + 6, 4);
		if (balance < pending_amount) {
			resp[0] = 0x94;
			resp[1] = 0x01;
			return 2;
		}
		memcpy(pending_terminal, apdu + 10, 6);
		put_be(pending_random, next_random(), 4);
		pending = 1;
		put_be(resp, balance, 4);
		put_be(resp + 4, seq, 2);
		put_be(resp + 6, 0, 3);		/* overdraft limit */
		resp[9] = 0x01;			/* key version */
		resp[10] = 0x00;		/* algorithm */
		memcpy(resp + 11, pending_random, 4);
		resp[15] = 0x90;
		resp[16] = 0x00;
		return 17;
	}
	if (apdu[0] == 0x80 && apdu[1] == 0x54) {
		/* DEBIT FOR PURCHASE */
		if (!pending) {
			resp[0] = 0x69;
			resp[1] = 0x85;
			return 2;
		}
		grown = realloc(history, history_len + HISTORY_SIZE);
		if (grown == NULL) {
			resp[0] = 0x65;
			resp[1] = 0x81;
			return 2;
		}
		history = grown;
		balance -= pending_amount;
		put_be(record + BALANCE_AT, balance, 4);
		put_be(history + history_len, pending_amount, 4);
		put_be(history + history_len + 4, balance, 4);
		memcpy(history + history_len + 8, pending_terminal, 6);
		put_be(history + history_len + 14, seq, 2);
		h = mix(2166136261UL, pending_random, 4);
		h = mix(h, history + history_len, HISTORY_SIZE);
		history_len += HISTORY_SIZE;
		seq = (seq + 1) & 0xffff;
		pending = 0;
		put_be(resp, h, 4);			/* TAC */
		put_be(resp + 4, mix(h, apdu, len), 4);	/* MAC2 */
		resp[8] = 0x90;
		resp[9] = 0x00;
		return 10;
	}
	resp[0] = 0x6D;
	resp[1] = 0x00;
	return 2;
}

JNIEXPORT jbyteArray JNICALL Java_com_evmetix_library_Runtime_process(JNIEnv *env, jobject thiz,
		jbyteArray send, jbyteArray device)
{
	unsigned char resp[32];
	jsize len;
	int n;
	unsigned char *apdu = copy_in(env, send, &len);
	if (apdu == NULL)
		return NULL;
	pthread_mutex_lock(&lock);
	n = answer(apdu, len, resp);
	pthread_mutex_unlock(&lock);
	free(apdu);
	return copy_out(env, resp, n);
}
