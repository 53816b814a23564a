/* Stands in for the maker's closed native archive library "ralnevex_rar": a thin JNI shim that
   hands each native of com.ralnevex.rar.RarJni to the static method of the same name in
   com.ralnevex.rar.RarEngine (stubs/java), which does the archive work, and returns its result. */
#include <jni.h>

#define CMD "Lcom/ralnevex/rar/RarJni$LibCmdData;"
#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_ralnevex_rar_RarJni_##name

static jclass engine(JNIEnv *env, jmethodID *method, const char *name, const char *sig)
{
  jclass cls = (*env)->FindClass(env, "com/ralnevex/rar/RarEngine");
  *method = (*env)->GetStaticMethodID(env, cls, name, sig);
  return cls;
}

#define CALL(kind, name, sig, ...) \
  jmethodID m; jclass c = engine(env, &m, name, sig); \
  return (*env)->CallStatic##kind##Method(env, c, m, ##__VA_ARGS__)

NATIVE(void, libAdd)(JNIEnv *env, jobject thiz, jobject cmd) { CALL(Void, "libAdd", "(" CMD ")V", cmd); }
NATIVE(void, libDelete)(JNIEnv *env, jobject thiz, jobject cmd) { CALL(Void, "libDelete", "(" CMD ")V", cmd); }
NATIVE(void, libRepair)(JNIEnv *env, jobject thiz, jobject cmd) { CALL(Void, "libRepair", "(" CMD ")V", cmd); }
NATIVE(void, libExtract)(JNIEnv *env, jobject thiz, jobject cmd) { CALL(Void, "libExtract", "(" CMD ")V", cmd); }
NATIVE(void, libRename)(JNIEnv *env, jobject thiz, jobject cmd) { CALL(Void, "libRename", "(" CMD ")V", cmd); }
NATIVE(void, libBenchmark)(JNIEnv *env, jobject thiz, jobject cmd) { CALL(Void, "libBenchmark", "(" CMD ")V", cmd); }

NATIVE(jstring, libGetComment)(JNIEnv *env, jobject thiz, jobject cmd)
{
  CALL(Object, "libGetComment", "(" CMD ")Ljava/lang/String;", cmd);
}

NATIVE(jlong, libArcOpen)(JNIEnv *env, jobject thiz, jobject cmd)
{
  CALL(Long, "libArcOpen", "(" CMD ")J", cmd);
}

NATIVE(jint, libArcGetItem)(JNIEnv *env, jobject thiz, jobject cmd, jlong arc, jobject item)
{
  CALL(Int, "libArcGetItem", "(" CMD "JLcom/ralnevex/rar/ListItem;)I", cmd, arc, item);
}

NATIVE(void, libArcClose)(JNIEnv *env, jobject thiz, jobject cmd, jlong arc, jobject info)
{
  CALL(Void, "libArcClose", "(" CMD "JLcom/ralnevex/rar/RarJni$FmtArcInfo;)V", cmd, arc, info);
}

NATIVE(jstring, libGetAllArcExt)(JNIEnv *env, jclass cls)
{
  CALL(Object, "libGetAllArcExt", "()Ljava/lang/String;");
}

NATIVE(jint, libGetBuildYear)(JNIEnv *env, jclass cls)
{
  CALL(Int, "libGetBuildYear", "()I");
}
