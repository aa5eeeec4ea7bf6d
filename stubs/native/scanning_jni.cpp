// Stand-in for the maker's scanning-native-jni-lib behind io.talbevo.sdk.sp: the six JNI functions,
// built on Debian's OpenCV. Mats come and go as native cv::Mat addresses (Mat.nativeObj).
#include <jni.h>
#include <cmath>
#include <vector>
#include <opencv2/core.hpp>
#include <opencv2/imgproc.hpp>

using namespace cv;

static Mat grey(const Mat &image) {
    Mat out;
    if (image.channels() == 4) cvtColor(image, out, COLOR_BGRA2GRAY);
    else if (image.channels() == 3) cvtColor(image, out, COLOR_BGR2GRAY);
    else out = image.clone();
    return out;
}

extern "C" {

// The model assets and face images pass unchanged: nothing is decoded or encoded.
JNIEXPORT jbyteArray JNICALL Java_io_talbevo_sdk_sp_d(JNIEnv *, jclass, jbyteArray data) { return data; }

JNIEXPORT jbyteArray JNICALL Java_io_talbevo_sdk_sp_e(JNIEnv *, jclass, jbyteArray data) { return data; }

// Cuts the card out of the frame: the segmentation mask (any size, grey or BGR(A), 8-bit or float
// 0..1) is scaled to the frame, and the bounding box of its largest region above half level is
// copied into a new Mat (empty when the mask holds no region). The caller owns the new Mat.
JNIEXPORT jlong JNICALL Java_io_talbevo_sdk_sp_p(JNIEnv *, jclass, jlong maskAddr, jlong imageAddr) {
    const Mat &image = *reinterpret_cast<Mat *>(imageAddr);
    Mat mask = grey(*reinterpret_cast<Mat *>(maskAddr));
    if (mask.depth() != CV_8U) mask.convertTo(mask, CV_8U, 255.0);
    Mat *card = new Mat();
    if (mask.empty() || image.empty()) return reinterpret_cast<jlong>(card);
    resize(mask, mask, image.size(), 0, 0, INTER_LINEAR);
    threshold(mask, mask, 127, 255, THRESH_BINARY);
    std::vector<std::vector<Point>> contours;
    findContours(mask, contours, RETR_EXTERNAL, CHAIN_APPROX_SIMPLE);
    double best = 0;
    Rect box;
    for (const auto &c : contours) {
        Rect r = boundingRect(c);
        if (r.area() > best) { best = r.area(); box = r; }
    }
    if (best > 0) image(box & Rect(0, 0, image.cols, image.rows)).copyTo(*card);
    return reinterpret_cast<jlong>(card);
}

// Sharpness from the spectrum (DFT): on a grey copy at most 512 pixels wide, the frequencies below
// 2/5 of the highest are removed, the rest is turned back into an image, and the score is the mean
// of 20*log10(1 + |high-pass|). A flat image scores 0, a sharp photo or a card with printed text
// about 12 to 20, and the same blurred by a Gaussian of sigma 1.5 pixels under 10.
JNIEXPORT jdouble JNICALL Java_io_talbevo_sdk_sp_bD(JNIEnv *, jclass, jlong imageAddr) {
    Mat g = grey(*reinterpret_cast<Mat *>(imageAddr)), f, spectrum, back;
    if (g.empty()) return 0;
    if (g.cols > 512) resize(g, g, Size(512, std::max(1, g.rows * 512 / g.cols)), 0, 0, INTER_AREA);
    g.convertTo(f, CV_32F);
    dft(f, spectrum, DFT_COMPLEX_OUTPUT);
    // Unshifted, the low frequencies sit in the four corners.
    int ry = std::max(1, f.rows / 5), rx = std::max(1, f.cols / 5);
    for (int y : {0, f.rows - ry})
        for (int x : {0, f.cols - rx})
            spectrum(Rect(x, y, rx, ry)).setTo(Scalar::all(0));
    idft(spectrum, back, DFT_SCALE | DFT_COMPLEX_OUTPUT);
    Mat planes[2], magnitudes;
    split(back, planes);
    magnitude(planes[0], planes[1], magnitudes);
    magnitudes += 1;
    log(magnitudes, magnitudes);
    return mean(magnitudes)[0] * 20 / std::log(10.0);
}

// A copy of the frame with the face box obfuscated: filled black, or else pixelated into blocks.
// The caller owns the new Mat.
JNIEXPORT jlong JNICALL Java_io_talbevo_sdk_sp_oFB2(JNIEnv *, jclass, jlong matAddr, jint x, jint y, jint w, jint h,
                                                   jboolean filled) {
    const Mat &image = *reinterpret_cast<Mat *>(matAddr);
    Mat *out = new Mat(image.clone());
    Rect box = Rect(x, y, w, h) & Rect(0, 0, image.cols, image.rows);
    if (box.area() == 0) return reinterpret_cast<jlong>(out);
    Mat face = (*out)(box);
    if (filled) {
        face.setTo(Scalar::all(0));
    } else {
        Mat small;
        resize(face, small, Size(std::max(1, box.width / 16), std::max(1, box.height / 16)), 0, 0, INTER_AREA);
        resize(small, face, box.size(), 0, 0, INTER_NEAREST);
    }
    return reinterpret_cast<jlong>(out);
}

// Face distance and position from the face box against the frame: 1 too far when the face is under
// 30 % of the frame's width, 2 too close when over 70 %, 3 not centred when the box centre is off the
// frame centre by more than 20 % of the frame's width or height, else 0.
JNIEXPORT jint JNICALL Java_io_talbevo_sdk_sp_vFFF2(JNIEnv *, jclass, jlong imageAddr, jint x, jint y, jint w, jint h) {
    const Mat &image = *reinterpret_cast<Mat *>(imageAddr);
    if (image.empty()) return 1;
    double share = static_cast<double>(w) / image.cols;
    if (share < 0.3) return 1;
    if (share > 0.7) return 2;
    double dx = std::abs(x + w / 2.0 - image.cols / 2.0) / image.cols;
    double dy = std::abs(y + h / 2.0 - image.rows / 2.0) / image.rows;
    if (dx > 0.2 || dy > 0.2) return 3;
    return 0;
}

}
