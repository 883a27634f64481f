/*
 * Stand-in for the native JNI connector (sjc64.melritia.<framework>) that the jar carries on
 * Windows. It implements JniConnection's natives on Linux by embedding Mono: init opens the
 * stand-in engine assembly (stubs/engine) from the path it is given, every call hands its byte
 * arrays to the engine's static entry points, and the engine's internal calls reach Java back
 * through the ExecuteCallBack / ExecuteCallBackWithResult methods of the connection that called
 * init. The threads manager path is not needed on Mono and is ignored.
 */
#include <jni.h>
#include <dlfcn.h>
#include <stdlib.h>
#include <string.h>
#include <mono/jit/jit.h>
#include <mono/metadata/appdomain.h>
#include <mono/metadata/assembly.h>
#include <mono/metadata/mono-config.h>
#include <mono/metadata/threads.h>

static JavaVM *jvm;
static jobject connection;
static jmethodID callBack, callBackWithResult;
static MonoDomain *domain;
static MonoMethod *process, *fieldWired, *indexWired, *doubleArray;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    jvm = vm;
    return JNI_VERSION_1_6;
}

static JNIEnv *java_env(void) {
    JNIEnv *env;
    if ((*jvm)->GetEnv(jvm, (void **) &env, JNI_VERSION_1_6) == JNI_EDETACHED)
        (*jvm)->AttachCurrentThreadAsDaemon(jvm, (void **) &env, NULL);
    return env;
}

static MonoArray *to_mono(JNIEnv *env, jbyteArray bytes) {
    if (bytes == NULL)
        return NULL;
    jsize length = (*env)->GetArrayLength(env, bytes);
    MonoArray *array = mono_array_new(domain, mono_get_byte_class(), length);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, mono_array_addr(array, jbyte, 0));
    return array;
}

static jbyteArray to_java(JNIEnv *env, MonoArray *array) {
    if (array == NULL)
        return NULL;
    jsize length = (jsize) mono_array_length(array);
    jbyteArray bytes = (*env)->NewByteArray(env, length);
    (*env)->SetByteArrayRegion(env, bytes, 0, length, mono_array_addr(array, jbyte, 0));
    return bytes;
}

static void throw_java(JNIEnv *env, const char *message) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), message);
}

/* Attaches the calling thread to Mono before it touches managed memory. */
static int attached(JNIEnv *env) {
    if (domain == NULL) {
        throw_java(env, "init was not called");
        return 0;
    }
    mono_thread_attach(domain);
    return 1;
}

static MonoObject *call_engine(JNIEnv *env, MonoMethod *method, void **args) {
    MonoObject *exception = NULL;
    MonoObject *result = mono_runtime_invoke(method, NULL, args, &exception);
    if (exception != NULL) {
        MonoString *text = mono_object_to_string(exception, NULL);
        char *message = mono_string_to_utf8(text);
        throw_java(env, message);
        mono_free(message);
        return NULL;
    }
    return result;
}

/* Engine internal calls: [target oid, event name, args...] to Java. */
static void engine_callback(MonoArray *data) {
    JNIEnv *env = java_env();
    (*env)->PushLocalFrame(env, 16);
    (*env)->CallVoidMethod(env, connection, callBack, to_java(env, data));
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    (*env)->PopLocalFrame(env, NULL);
}

static MonoArray *engine_callback_with_result(MonoArray *data) {
    JNIEnv *env = java_env();
    (*env)->PushLocalFrame(env, 16);
    jobject reply = (*env)->CallObjectMethod(env, connection, callBackWithResult, to_java(env, data));
    MonoArray *result = NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    } else {
        result = to_mono(env, (jbyteArray) reply);
    }
    (*env)->PopLocalFrame(env, NULL);
    return result;
}

static MonoMethod *engine_method(MonoClass *engine, const char *name, int count) {
    return mono_class_get_method_from_name(engine, name, count);
}

JNIEXPORT jstring JNICALL Java_com_melritia_internal_JniConnection_init(JNIEnv *env, jobject self,
        jstring dllPath, jstring apartmentState, jstring threadsManDllPath) {
    if (connection != NULL)
        (*env)->DeleteGlobalRef(env, connection);
    connection = (*env)->NewGlobalRef(env, self);
    jclass type = (*env)->GetObjectClass(env, self);
    callBack = (*env)->GetMethodID(env, type, "ExecuteCallBack", "(Ljava/lang/Object;)V");
    callBackWithResult = (*env)->GetMethodID(env, type, "ExecuteCallBackWithResult",
            "(Ljava/lang/Object;)Ljava/lang/Object;");
    if (domain != NULL)
        return (*env)->NewStringUTF(env, "initialized");

    /* Mono's own native helpers resolve its symbols globally, which a JVM's dlopen does not give. */
    dlopen("libmonosgen-2.0.so.1", RTLD_NOW | RTLD_GLOBAL);
    /* Faults that are not Mono's (the JVM's null checks and safepoints) go on to the JVM's handlers. */
    mono_set_signal_chaining(1);
    /* Java threads stay attached and run Java code that never polls for Mono's collections, so Mono
     * must stop them with signals rather than wait for them to cooperate. */
    setenv("MONO_THREADS_SUSPEND", "preemptive", 1);
    mono_config_parse(NULL);
    domain = mono_jit_init_version("melritia", "v4.0.30319");
    mono_add_internal_call("Melritia.Engine::CallBack", engine_callback);
    mono_add_internal_call("Melritia.Engine::CallBackWithResult", engine_callback_with_result);

    const char *path = (*env)->GetStringUTFChars(env, dllPath, NULL);
    MonoAssembly *assembly = mono_domain_assembly_open(domain, path);
    (*env)->ReleaseStringUTFChars(env, dllPath, path);
    MonoClass *engine = assembly == NULL ? NULL
            : mono_class_from_name(mono_assembly_get_image(assembly), "Melritia", "Engine");
    if (engine == NULL) {
        throw_java(env, "the engine assembly cannot be loaded");
        return NULL;
    }
    process = engine_method(engine, "Process", 1);
    fieldWired = engine_method(engine, "FieldWired", 2);
    indexWired = engine_method(engine, "IndexWired", 2);
    doubleArray = engine_method(engine, "DoubleArray", 3);
    return (*env)->NewStringUTF(env, "initialized");
}

/* Mono cannot be unloaded from a live process; the process's exit ends it. */
JNIEXPORT void JNICALL Java_com_melritia_internal_JniConnection_unload(JNIEnv *env, jobject self) {
}

/* The text protocol has no engine behind it: only the binary protocol is spoken. */
JNIEXPORT jstring JNICALL Java_com_melritia_internal_JniConnection_sendCommand(JNIEnv *env, jobject self,
        jstring arg) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/UnsupportedOperationException"),
            "only the binary protocol is supported");
    return NULL;
}

/* Hands one or two byte arrays to an engine method that answers with a byte array. */
static jbyteArray engine_bytes(JNIEnv *env, MonoMethod *method, jbyteArray first, jbyteArray second) {
    if (!attached(env))
        return NULL;
    void *args[] = {to_mono(env, first), to_mono(env, second)};
    return to_java(env, (MonoArray *) call_engine(env, method, args));
}

JNIEXPORT jbyteArray JNICALL Java_com_melritia_internal_JniConnection_sendCommandBinary(JNIEnv *env,
        jobject self, jbyteArray request) {
    return engine_bytes(env, process, request, NULL);
}

JNIEXPORT jbyteArray JNICALL Java_com_melritia_internal_JniConnection_getValueByIndexWiredNative(JNIEnv *env,
        jobject self, jbyteArray oid, jbyteArray index) {
    return engine_bytes(env, indexWired, oid, index);
}

JNIEXPORT jbyteArray JNICALL Java_com_melritia_internal_JniConnection_getFieldValueWiredNative(JNIEnv *env,
        jobject self, jbyteArray fieldName, jbyteArray oid) {
    return engine_bytes(env, fieldWired, fieldName, oid);
}

static jdoubleArray double_array(JNIEnv *env, jint cacheId, jstring oid, jbyteArray payload) {
    if (!attached(env))
        return NULL;
    const char *text = (*env)->GetStringUTFChars(env, oid, NULL);
    void *args[] = {&cacheId, mono_string_new(domain, text), to_mono(env, payload)};
    (*env)->ReleaseStringUTFChars(env, oid, text);
    MonoArray *result = (MonoArray *) call_engine(env, doubleArray, args);
    if (result == NULL)
        return NULL;
    jsize length = (jsize) mono_array_length(result);
    jdoubleArray values = (*env)->NewDoubleArray(env, length);
    (*env)->SetDoubleArrayRegion(env, values, 0, length, mono_array_addr(result, jdouble, 0));
    return values;
}

JNIEXPORT jdoubleArray JNICALL Java_com_melritia_internal_JniConnection_sendDoubleArrayCommandNoArgs(JNIEnv *env,
        jobject self, jint cacheId, jstring oid) {
    return double_array(env, cacheId, oid, NULL);
}

JNIEXPORT jdoubleArray JNICALL Java_com_melritia_internal_JniConnection_sendDoubleArrayCommand(JNIEnv *env,
        jobject self, jint cacheId, jstring oid, jbyteArray payload) {
    return double_array(env, cacheId, oid, payload);
}
