#include <jni.h>

const char *greeting(void);

/* native String greet() of class com.example.hello.Hello */
JNIEXPORT jstring JNICALL Java_com_example_hello_Hello_greet(JNIEnv *env, jclass cls)
{
    return (*env)->NewStringUTF(env, greeting());
}
