/*
 * JNI library rs485Controller: opens, writes and closes the RS485 serial port for
 * com.ixrifen.rs485control.Rs485Controller. One port at a time.
 */
#include <errno.h>
#include <fcntl.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>
#include "com_ixrifen_rs485control_Rs485Controller.h"

#define DEFAULT_DEVICE "/dev/ttyS1"

static int portFd = -1; // the open port, -1 when none

static int closePort(void) {
    if (portFd < 0)
        return -1;
    close(portFd);
    portFd = -1;
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrifen_rs485control_Rs485Controller_rs485ControllerOpen
        (JNIEnv *env, jobject obj, jbyte pelcoType) {
    const char *device = getenv("RS485_DEVICE");
    struct termios tio;
    speed_t baud;

    closePort();
    if (pelcoType == com_ixrifen_rs485control_Rs485Controller_PELCO_TYPE_D)
        baud = B2400;
    else if (pelcoType == com_ixrifen_rs485control_Rs485Controller_PELCO_TYPE_P)
        baud = B9600;
    else
        return -1;

    portFd = open(device != NULL ? device : DEFAULT_DEVICE, O_RDWR | O_NOCTTY);
    if (portFd < 0)
        return -1;

    // raw line, 8 data bits, no parity, one stop bit
    if (tcgetattr(portFd, &tio) < 0) {
        closePort();
        return -1;
    }
    cfmakeraw(&tio);
    tio.c_cflag &= ~CSTOPB;
    tio.c_cflag |= CLOCAL | CREAD;
    if (cfsetispeed(&tio, baud) < 0 || cfsetospeed(&tio, baud) < 0
            || tcsetattr(portFd, TCSANOW, &tio) < 0) {
        closePort();
        return -1;
    }
    return 0;
}

JNIEXPORT jint JNICALL Java_com_ixrifen_rs485control_Rs485Controller_rs485ControllerWrite
        (JNIEnv *env, jobject obj, jbyteArray cmdBuff, jint cmdLength) {
    jbyte *buff;
    jint sent = 0;
    ssize_t n;

    if (portFd < 0)
        return -1;
    buff = malloc(cmdLength > 0 ? cmdLength : 1);
    if (buff == NULL)
        return -1;
    // raises ArrayIndexOutOfBoundsException past the end of the array
    (*env)->GetByteArrayRegion(env, cmdBuff, 0, cmdLength, buff);
    if ((*env)->ExceptionCheck(env)) {
        free(buff);
        return -1;
    }

    while (sent < cmdLength) {
        n = write(portFd, buff + sent, cmdLength - sent);
        if (n < 0 && errno == EINTR)
            continue;
        if (n < 0)
            break;
        sent += n;
    }
    free(buff);
    if (sent < cmdLength || tcdrain(portFd) < 0)
        return -1;
    return sent;
}

JNIEXPORT jint JNICALL Java_com_ixrifen_rs485control_Rs485Controller_rs485ControllerClose
        (JNIEnv *env, jobject obj) {
    return closePort();
}
