/*
 * Stand-in for libdrlib, the native dead-reckoning engine that
 * com.dranotia.android.domain.usecase.dr.JNI loads (System.loadLibrary("drlib")).
 * It does a plain constant-velocity propagation from the inputs it gets: the velocity is how far
 * the LE anchor (leX, leY) moved since the previous call, or the velocity handed back from that
 * call (vx, vy) while the anchor stays put. One call is one step.
 * Frame, as RealDRService applies the result: the heading is measured so that a step of speed s
 * at heading h moves the map position by (-s cos h, s sin h), hence x = leX - drX, y = leY + drY.
 * getDrEstimate returns {status, heading, speed, drX, drY, vx, vy}; status 0 means valid.
 * The JSON input (the EP request) is not read.
 */
#include <jni.h>
#include <math.h>

static int have_last;
static double last_x, last_y, last_heading, turn;

static double norm360(double h) {
    h = fmod(h, 360.0);
    return h < 0 ? h + 360.0 : h;
}

JNIEXPORT void JNICALL Java_com_dranotia_android_domain_usecase_dr_JNI_initDR(JNIEnv *env, jobject self) {
    have_last = 0;
    last_heading = 0;
    turn = 0;
}

JNIEXPORT jdoubleArray JNICALL Java_com_dranotia_android_domain_usecase_dr_JNI_getDrEstimate(JNIEnv *env, jobject self,
        jstring json, jdouble scale, jdouble magHeading, jdouble leX, jdouble leY, jdouble vx, jdouble vy) {
    double mx = vx, my = vy;
    if (have_last && (leX != last_x || leY != last_y)) {
        mx = leX - last_x;
        my = leY - last_y;
    }
    last_x = leX;
    last_y = leY;
    have_last = 1;
    /* a heading adjustment turns the velocity once, in the heading frame (u, w) = (-mx, my) */
    if (turn != 0) {
        double t = turn * M_PI / 180.0, u = -mx, w = my;
        mx = -(u * cos(t) - w * sin(t));
        my = u * sin(t) + w * cos(t);
        turn = 0;
    }
    double speed = hypot(mx, my) * scale;
    double heading = last_heading;
    if (speed > 0) {
        heading = atan2(my, -mx) * 180.0 / M_PI;
    } else if (magHeading >= 0) {
        heading = magHeading;
    }
    last_heading = heading = norm360(heading);
    double r = heading * M_PI / 180.0;
    jdouble out[7] = {0, heading, speed, speed * cos(r), speed * sin(r), mx, my};
    jdoubleArray result = (*env)->NewDoubleArray(env, 7);
    if (result != NULL) {
        (*env)->SetDoubleArrayRegion(env, result, 0, 7, out);
    }
    return result;
}

/* Sets the DR heading to magHeading; the next step's velocity is turned by the difference. */
JNIEXPORT void JNICALL Java_com_dranotia_android_domain_usecase_dr_JNI_adjustHeading(JNIEnv *env, jobject self,
        jdouble magHeading) {
    turn = magHeading - last_heading;
    last_heading = norm360(magHeading);
}
