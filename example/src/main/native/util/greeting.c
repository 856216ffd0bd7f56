/* Text returned by the JNI function in hello.c. */
const char *greeting(void)
{
    return "Hello from C";
}
