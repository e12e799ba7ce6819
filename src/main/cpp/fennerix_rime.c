/*
 * JNI side of com.fennerix.keyboard.ime.engine.RimeNativeEngine over librime's C API. One Rime
 * session serves the process; nativeInit deploys the given data folders and opens it.
 */
#include <jni.h>
#include <stdlib.h>
#include <rime_api.h>

#define ENGINE(name) Java_com_fennerix_keyboard_ime_engine_RimeNativeEngine_##name

static RimeApi *rime;
static RimeSessionId session;
static int initialized;

static void finalize_rime(void) {
    rime->finalize();
}

static jstring utf(JNIEnv *env, const char *text) {
    return (*env)->NewStringUTF(env, text ? text : "");
}

JNIEXPORT jboolean JNICALL ENGINE(nativeInit)(JNIEnv *env, jobject self, jstring userDir, jstring sharedDir) {
    const char *user = (*env)->GetStringUTFChars(env, userDir, NULL);
    const char *shared = (*env)->GetStringUTFChars(env, sharedDir, NULL);
    RIME_STRUCT(RimeTraits, traits);
    traits.user_data_dir = user;
    traits.shared_data_dir = shared;
    traits.distribution_name = "Fennerix";
    traits.distribution_code_name = "fennerix";
    traits.distribution_version = "1.0";
    traits.app_name = "rime.fennerix";
    traits.min_log_level = 3;
    if (!rime) {
        rime = rime_get_api();
        rime->setup(&traits);
    }
    // A second init, for other data folders, starts the service again on them.
    if (initialized) rime->finalize();
    rime->initialize(&traits);
    // librime has to be finalized before its own statics are torn down at exit.
    if (!initialized) atexit(finalize_rime);
    initialized = 1;
    if (rime->start_maintenance(True)) rime->join_maintenance_thread();
    session = rime->create_session();
    (*env)->ReleaseStringUTFChars(env, userDir, user);
    (*env)->ReleaseStringUTFChars(env, sharedDir, shared);
    return session && rime->select_schema(session, "luna_pinyin") ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL ENGINE(nativeProcessKey)(JNIEnv *env, jobject self, jint keyCode) {
    // Printable ASCII key codes are their own X keysyms.
    return rime->process_key(session, keyCode, 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL ENGINE(nativeBackspace)(JNIEnv *env, jobject self) {
    return rime->process_key(session, 0xff08 /* BackSpace */, 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL ENGINE(nativeChangePage)(JNIEnv *env, jobject self, jboolean backward) {
    return rime->process_key(session, backward ? 0xff55 /* Page_Up */ : 0xff56 /* Page_Down */, 0) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL ENGINE(nativeSetOption)(JNIEnv *env, jobject self, jstring name, jboolean value) {
    const char *option = (*env)->GetStringUTFChars(env, name, NULL);
    rime->set_option(session, option, value ? True : False);
    (*env)->ReleaseStringUTFChars(env, name, option);
    return JNI_TRUE;
}

JNIEXPORT jobjectArray JNICALL ENGINE(nativeGetCandidates)(JNIEnv *env, jobject self, jint limit) {
    RIME_STRUCT(RimeContext, context);
    int count = 0;
    if (rime->get_context(session, &context)) count = context.menu.num_candidates < limit ? context.menu.num_candidates : limit;
    jobjectArray texts = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
    for (int i = 0; i < count; i++) {
        (*env)->SetObjectArrayElement(env, texts, i, utf(env, context.menu.candidates[i].text));
    }
    rime->free_context(&context);
    return texts;
}

JNIEXPORT jintArray JNICALL ENGINE(nativeGetCandidatePageInfo)(JNIEnv *env, jobject self) {
    RIME_STRUCT(RimeContext, context);
    jint info[2] = {0, 1};
    if (rime->get_context(session, &context)) {
        info[0] = context.menu.page_no;
        info[1] = context.menu.is_last_page ? 1 : 0;
    }
    rime->free_context(&context);
    jintArray result = (*env)->NewIntArray(env, 2);
    (*env)->SetIntArrayRegion(env, result, 0, 2, info);
    return result;
}

JNIEXPORT jstring JNICALL ENGINE(nativeGetComposing)(JNIEnv *env, jobject self) {
    RIME_STRUCT(RimeContext, context);
    jstring preedit = utf(env, rime->get_context(session, &context) ? context.composition.preedit : "");
    rime->free_context(&context);
    return preedit;
}

JNIEXPORT jstring JNICALL ENGINE(nativeCommitCandidate)(JNIEnv *env, jobject self, jint index) {
    RIME_STRUCT(RimeCommit, commit);
    rime->select_candidate_on_current_page(session, index);
    jstring text = utf(env, rime->get_commit(session, &commit) ? commit.text : "");
    rime->free_commit(&commit);
    return text;
}

JNIEXPORT void JNICALL ENGINE(nativeReset)(JNIEnv *env, jobject self) {
    rime->clear_composition(session);
}

JNIEXPORT jstring JNICALL ENGINE(nativeGetVersion)(JNIEnv *env, jobject self) {
    return utf(env, rime->get_version());
}
