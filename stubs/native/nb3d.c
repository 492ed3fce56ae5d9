/*
 * Stand-in for the native 3D renderer library nb3d (the real renderer is not part of
 * this project and is not rebuilt). It implements the JNI methods the Java side declares
 * and does nothing: dispatch returns at once and writes no reply, so every value read
 * back is false, 0, "" or null; there are no windows, surfaces or images.
 */
#include <jni.h>

/* backing store of the (empty) buffer handed out by RenderBuffer.getBuffer */
static char s_emptyBuffer[1];

JNIEXPORT void JNICALL Java_melvotra_io_nativexfer_NativeManager_registerClassKey(
	JNIEnv *env, jobject self, jstring name, jint key)
{
	(void)env; (void)self; (void)name; (void)key;
}

JNIEXPORT void JNICALL Java_melvotra_io_nativexfer_NativeManager_dispatch(
	JNIEnv *env, jobject self, jobject writeBuffer, jobject readBuffer, jint numCommands, jbyte commandStatus,
	jint firstCommandLengthB, jint lastCommandLengthB)
{
	(void)env; (void)self; (void)writeBuffer; (void)readBuffer; (void)numCommands; (void)commandStatus;
	(void)firstCommandLengthB; (void)lastCommandLengthB;
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_lock(
	JNIEnv *env, jobject self, jint key)
{
	(void)env; (void)self; (void)key;
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_unlock(
	JNIEnv *env, jobject self, jint key)
{
	(void)env; (void)self; (void)key;
}

JNIEXPORT jboolean JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_initResources(
	JNIEnv *env, jobject self, jint key, jint shareKey)
{
	(void)env; (void)self; (void)key; (void)shareKey;
	return JNI_FALSE;
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderComponent_freeResources(
	JNIEnv *env, jobject self, jint key)
{
	(void)env; (void)self; (void)key;
}

/* an empty direct buffer: the surface holds no pixels */
JNIEXPORT jobject JNICALL Java_melvotra_scene3d_nativebuffered_RenderBuffer_getBuffer(
	JNIEnv *env, jobject self, jint key)
{
	(void)self; (void)key;
	return (*env)->NewDirectByteBuffer(env, s_emptyBuffer, 0);
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_RenderBuffer_setBuffer(
	JNIEnv *env, jobject self, jint key, jobject buffer, jint mode)
{
	(void)env; (void)self; (void)key; (void)buffer; (void)mode;
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_NativeImage_associateFilename(
	JNIEnv *env, jobject self, jint key, jstring filename, jboolean bDecrypted)
{
	(void)env; (void)self; (void)key; (void)filename; (void)bDecrypted;
}

JNIEXPORT void JNICALL Java_melvotra_scene3d_nativebuffered_NativeImage_associateBuffer(
	JNIEnv *env, jobject self, jint key, jobject buf, jboolean bDecrypted, jboolean bDirect)
{
	(void)env; (void)self; (void)key; (void)buf; (void)bDecrypted; (void)bDirect;
}
