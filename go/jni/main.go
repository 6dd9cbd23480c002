// The JNI glue that gomobile would generate for package mobile: each Go object is held in a
// table under a reference number, which the Java proxies (mobile.Session, mobile.DeviceKeypair)
// keep in their refnum field; go.Seq counts their references.
package main

/*
#include <jni.h>
#include <stdlib.h>
#include <string.h>

static void* copyBytes(JNIEnv* env, jbyteArray a, jsize* n) {
	if (a == NULL) { *n = -1; return NULL; }
	*n = (*env)->GetArrayLength(env, a);
	void* p = malloc(*n + 1);
	(*env)->GetByteArrayRegion(env, a, 0, *n, p);
	return p;
}
static jbyteArray newBytes(JNIEnv* env, void* p, jsize n) {
	jbyteArray a = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, a, 0, n, p);
	return a;
}
static char* copyString(JNIEnv* env, jstring s) {
	const char* c = (*env)->GetStringUTFChars(env, s, NULL);
	size_t n = strlen(c);
	char* out = malloc(n + 1);
	memcpy(out, c, n + 1);
	(*env)->ReleaseStringUTFChars(env, s, c);
	return out;
}
static jint refnum(JNIEnv* env, jobject o) {
	jclass c = (*env)->GetObjectClass(env, o);
	return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, "refnum", "I"));
}
static void throwException(JNIEnv* env, char* msg) {
	(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/Exception"), msg);
}
*/
import "C"

import (
	"sync"
	"unsafe"

	"dk.dravoto.deltasync/go/mobile"
)

type ref struct {
	obj   interface{}
	count int
}

var (
	mu   sync.Mutex
	refs = map[C.jint]*ref{}
	next C.jint
)

func track(obj interface{}) C.jint {
	mu.Lock()
	defer mu.Unlock()
	next++
	refs[next] = &ref{obj: obj}
	return next
}

func lookup(env *C.JNIEnv, this C.jobject) interface{} {
	mu.Lock()
	defer mu.Unlock()
	if r := refs[C.refnum(env, this)]; r != nil {
		return r.obj
	}
	return nil
}

func goBytes(env *C.JNIEnv, a C.jbyteArray) []byte {
	var n C.jsize
	p := C.copyBytes(env, a, &n)
	if p == nil {
		return nil
	}
	defer C.free(p)
	return C.GoBytes(p, C.int(n))
}

func javaBytes(env *C.JNIEnv, b []byte) C.jbyteArray {
	if b == nil {
		return 0
	}
	p := C.CBytes(b)
	defer C.free(p)
	return C.newBytes(env, p, C.jsize(len(b)))
}

func goString(env *C.JNIEnv, s C.jstring) string {
	p := C.copyString(env, s)
	defer C.free(unsafe.Pointer(p))
	return C.GoString(p)
}

func throw(env *C.JNIEnv, err error) {
	msg := C.CString(err.Error())
	defer C.free(unsafe.Pointer(msg))
	C.throwException(env, msg)
}

//export Java_go_Seq_incRef
func Java_go_Seq_incRef(env *C.JNIEnv, cls C.jclass, num C.jint) {
	mu.Lock()
	defer mu.Unlock()
	if r := refs[num]; r != nil {
		r.count++
	}
}

//export Java_go_Seq_decRef
func Java_go_Seq_decRef(env *C.JNIEnv, cls C.jclass, num C.jint) {
	mu.Lock()
	defer mu.Unlock()
	if r := refs[num]; r != nil {
		if r.count--; r.count < 0 {
			delete(refs, num)
		}
	}
}

func newSession(env *C.JNIEnv, s *mobile.Session, err error) C.jint {
	if err != nil {
		throw(env, err)
		return 0
	}
	return track(s)
}

//export Java_mobile_Session__1_1NewSession
func Java_mobile_Session__1_1NewSession(env *C.JNIEnv, cls C.jclass, key C.jbyteArray, path C.jstring) C.jint {
	s, err := mobile.NewSession(goBytes(env, key), goString(env, path))
	return newSession(env, s, err)
}

//export Java_mobile_Session__1_1NewSessionFromMasterKey
func Java_mobile_Session__1_1NewSessionFromMasterKey(env *C.JNIEnv, cls C.jclass, path C.jstring, key C.jbyteArray) C.jint {
	s, err := mobile.NewSessionFromMasterKey(goString(env, path), goBytes(env, key))
	return newSession(env, s, err)
}

func crypt(env *C.JNIEnv, this C.jobject, data C.jbyteArray, op func(*mobile.Session, []byte) ([]byte, error)) C.jbyteArray {
	out, err := op(lookup(env, this).(*mobile.Session), goBytes(env, data))
	if err != nil {
		throw(env, err)
		return 0
	}
	return javaBytes(env, out)
}

//export Java_mobile_Session_encryptEntry
func Java_mobile_Session_encryptEntry(env *C.JNIEnv, this C.jobject, data C.jbyteArray) C.jbyteArray {
	return crypt(env, this, data, (*mobile.Session).EncryptEntry)
}

//export Java_mobile_Session_encryptGroup
func Java_mobile_Session_encryptGroup(env *C.JNIEnv, this C.jobject, data C.jbyteArray) C.jbyteArray {
	return crypt(env, this, data, (*mobile.Session).EncryptGroup)
}

//export Java_mobile_Session_decryptEntry
func Java_mobile_Session_decryptEntry(env *C.JNIEnv, this C.jobject, data C.jbyteArray) C.jbyteArray {
	return crypt(env, this, data, (*mobile.Session).DecryptEntry)
}

//export Java_mobile_Session_decryptGroup
func Java_mobile_Session_decryptGroup(env *C.JNIEnv, this C.jobject, data C.jbyteArray) C.jbyteArray {
	return crypt(env, this, data, (*mobile.Session).DecryptGroup)
}

//export Java_mobile_Session_close
func Java_mobile_Session_close(env *C.JNIEnv, this C.jobject) {
	lookup(env, this).(*mobile.Session).Close()
}

//export Java_mobile_DeviceKeypair__1_1New
func Java_mobile_DeviceKeypair__1_1New(env *C.JNIEnv, cls C.jclass) C.jint {
	return track(&mobile.DeviceKeypair{})
}

func keypair(env *C.JNIEnv, this C.jobject) *mobile.DeviceKeypair {
	return lookup(env, this).(*mobile.DeviceKeypair)
}

//export Java_mobile_DeviceKeypair_getPublicKey
func Java_mobile_DeviceKeypair_getPublicKey(env *C.JNIEnv, this C.jobject) C.jbyteArray {
	return javaBytes(env, keypair(env, this).PublicKey)
}

//export Java_mobile_DeviceKeypair_setPublicKey
func Java_mobile_DeviceKeypair_setPublicKey(env *C.JNIEnv, this C.jobject, v C.jbyteArray) {
	keypair(env, this).PublicKey = goBytes(env, v)
}

//export Java_mobile_DeviceKeypair_getPrivateKey
func Java_mobile_DeviceKeypair_getPrivateKey(env *C.JNIEnv, this C.jobject) C.jbyteArray {
	return javaBytes(env, keypair(env, this).PrivateKey)
}

//export Java_mobile_DeviceKeypair_setPrivateKey
func Java_mobile_DeviceKeypair_setPrivateKey(env *C.JNIEnv, this C.jobject, v C.jbyteArray) {
	keypair(env, this).PrivateKey = goBytes(env, v)
}

//export Java_mobile_Mobile__1_1GenerateDeviceKeypair
func Java_mobile_Mobile__1_1GenerateDeviceKeypair(env *C.JNIEnv, cls C.jclass) C.jint {
	kp, err := mobile.GenerateDeviceKeypair()
	if err != nil {
		throw(env, err)
		return 0
	}
	return track(kp)
}

func main() {}
