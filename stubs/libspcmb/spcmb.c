/*
 * spcmb.c - stand-in for the native engine libspcmb (the renderer of the
 * controllers' visualisation pages), which is not rebuilt.
 *
 * It provides every native method of net.dravonia.app.MicroBrowser so that
 * the app loads and runs, but it renders nothing. The only real behaviour is
 * a small in-memory value store behind writeVal/readVal. setMBParam (the
 * licence check) always refuses, and the built-in web server is not there.
 */
#define _POSIX_C_SOURCE 200809L	/* strdup */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

/* ---- value store for writeVal/readVal: (container, name) -> value ---- */

struct val {
	int col;
	char *name;
	char *value;	/* NULL: no value */
	struct val *next;
};

static struct val *vals;
static pthread_mutex_t vals_lock = PTHREAD_MUTEX_INITIALIZER;

static struct val *find_val(int col, const char *name)
{
	struct val *v;

	for (v = vals; v != NULL; v = v->next)
		if (v->col == col && strcmp(v->name, name) == 0)
			return v;
	return NULL;
}

JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_writeVal(JNIEnv *env, jclass cls, jint col, jstring jname, jstring jvalue)
{
	const char *name, *value = NULL;
	struct val *v;

	if (jname == NULL)
		return;
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (name == NULL)
		return;
	if (jvalue != NULL) {
		value = (*env)->GetStringUTFChars(env, jvalue, NULL);
		if (value == NULL) {
			(*env)->ReleaseStringUTFChars(env, jname, name);
			return;
		}
	}

	pthread_mutex_lock(&vals_lock);
	v = find_val(col, name);
	if (v == NULL && value != NULL) {
		v = calloc(1, sizeof(*v));
		if (v != NULL && (v->name = strdup(name)) != NULL) {
			v->col = col;
			v->next = vals;
			vals = v;
		} else {
			free(v);
			v = NULL;
		}
	}
	if (v != NULL) {
		free(v->value);
		v->value = value != NULL ? strdup(value) : NULL;
	}
	pthread_mutex_unlock(&vals_lock);

	if (value != NULL)
		(*env)->ReleaseStringUTFChars(env, jvalue, value);
	(*env)->ReleaseStringUTFChars(env, jname, name);
}

JNIEXPORT jstring JNICALL Java_net_dravonia_app_MicroBrowser_readVal(JNIEnv *env, jclass cls, jint col, jstring jname)
{
	const char *name;
	struct val *v;
	jstring res = NULL;

	if (jname == NULL)
		return NULL;
	name = (*env)->GetStringUTFChars(env, jname, NULL);
	if (name == NULL)
		return NULL;

	pthread_mutex_lock(&vals_lock);
	v = find_val(col, name);
	if (v != NULL && v->value != NULL)
		res = (*env)->NewStringUTF(env, v->value);
	pthread_mutex_unlock(&vals_lock);

	(*env)->ReleaseStringUTFChars(env, jname, name);
	return res;
}

/* ---- answers with a fixed meaning ---- */

JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_getColorDepth(JNIEnv *env, jclass cls) { return 4; }

/* The licence check: always refused, whatever the parameter. */
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_setMBParam(JNIEnv *env, jclass cls, jstring name, jobject p) { return 0; }

JNIEXPORT jstring JNICALL Java_net_dravonia_app_MicroBrowser_getVersion(JNIEnv *env, jclass cls)
{
	return (*env)->NewStringUTF(env, "stand-in");
}

/* No renderer: nothing is drawn, nothing is selectable. */
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_init(JNIEnv *env, jclass cls, jobject b, jint w, jint h) { return 0; }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_reinit(JNIEnv *env, jclass cls, jobject b, jint w, jint h) { return 0; }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_update(JNIEnv *env, jclass cls, jobject b, jlong time, jobject p) { return 0; }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_render(JNIEnv *env, jclass cls, jobject b) { }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_getSelectableObjectAt(JNIEnv *env, jclass cls, jobject ev, jint x, jint y) { return -1; }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_onBackPressed(JNIEnv *env, jclass cls, jobject p) { return 0; }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_isLockScreenOn(JNIEnv *env, jclass cls) { return 0; }

/* No web server. */
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_startWebServer(JNIEnv *env, jclass cls, jint port, jstring bindIp) { return 0; }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_getWebServerStatus(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_stopWebServer(JNIEnv *env, jclass cls) { }

/* ---- everything else: arguments accepted and ignored ---- */

JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_nativeInit(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setAppContext(JNIEnv *env, jclass cls, jobject ctx) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setAppFilesDir(JNIEnv *env, jclass cls, jstring dir) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setAppNames(JNIEnv *env, jclass cls, jstring title, jstring station) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setAppVersion(JNIEnv *env, jclass cls, jstring version, jint bits) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setSipValue(JNIEnv *env, jclass cls, jint id, jstring name, jstring value) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setStationName(JNIEnv *env, jclass cls, jstring stationName) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_clearHistory(JNIEnv *env, jclass cls) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_useNativeMessageBox(JNIEnv *env, jclass cls, jboolean enabled) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_useNativeUI(JNIEnv *env, jclass cls, jboolean enabled) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setRealScreenSize(JNIEnv *env, jclass cls, jint w, jint h) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_onTouch(JNIEnv *env, jclass cls, jint mode, jint taskID, jint x, jint y) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_mouseMove(JNIEnv *env, jclass cls, jobject ev, jint x, jint y) { }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_setHttpResult(JNIEnv *env, jclass cls, jobject h, jobject arg, jint httpCode) { return 0; }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setVerbose(JNIEnv *env, jclass cls, jint level) { }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_closeLog(JNIEnv *env, jclass cls) { return 0; }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_setNewURL(JNIEnv *env, jclass cls, jstring url, jobject p) { return 0; }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_setStartURL(JNIEnv *env, jclass cls, jstring url) { return 0; }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setStorageDir(JNIEnv *env, jclass cls, jstring dir) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setCacheDir(JNIEnv *env, jclass cls, jstring dir) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setUDID(JNIEnv *env, jclass cls, jstring udid) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setPaused(JNIEnv *env, jclass cls, jint pause) { }
JNIEXPORT void JNICALL Java_net_dravonia_app_MicroBrowser_setOemFile(JNIEnv *env, jclass cls, jstring dllName) { }
JNIEXPORT jint JNICALL Java_net_dravonia_app_MicroBrowser_setScaleFactor(JNIEnv *env, jclass cls, jobject p, jfloat fac) { return 0; }
