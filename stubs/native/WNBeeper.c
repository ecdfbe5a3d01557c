/*
 * Stand-in for the native beeper library WNBeeper / WNBeeper_x64 (not part of the project), i.e. the native of
 * com.wn.retail.jpos113.beeper.Beeper: beep(duration, frequency) prints the tone it was asked for on standard
 * error and takes as long as the tone would. Returns 0.
 */
#include <jni.h>
#include <stdio.h>
#include <unistd.h>

JNIEXPORT jint JNICALL Java_com_wn_retail_jpos113_beeper_Beeper_beep(JNIEnv *env, jclass cls, jint duration, jint frequency)
{
    (void)env; (void)cls;
    fprintf(stderr, "WNBeeper: beep frequency=%d Hz duration=%d ms\n", (int)frequency, (int)duration);
    if (duration > 0) usleep((useconds_t)duration * 1000);
    return 0;
}
