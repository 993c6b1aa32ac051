/*
 * stdeformer: the native half of com.zenvetec.deformer.DeformerDoc and GifAnimator.
 * It warps a picture by the app's displacement field (screen rects and the full-size save),
 * draws three pencil-sketch looks, and writes looping GIF89a animations. Pixels go through the
 * Bitmap's own Java methods (copyPixelsToBuffer / copyPixelsFromBuffer on a direct buffer), so
 * immutable bitmaps can be written. Every function returns 0 on success, nonzero on failure.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

/* ---------- Bitmap access; pixels are handled as 0xRRGGBB ---------- */

typedef struct { int w, h, bpp, rowBytes; } Bmp;   /* bpp 2 = RGB_565, 4 = ARGB_8888 */

static int redShift = -1;   /* where ARGB_8888's red byte sits in a native uint32 (16 or 0) */

static int jfail(JNIEnv *env) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    (*env)->ExceptionClear(env);
    return 1;
}

static jmethodID method(JNIEnv *env, jobject o, const char *name, const char *sig) {
    jclass c = (*env)->GetObjectClass(env, o);
    jmethodID m = (*env)->GetMethodID(env, c, name, sig);
    (*env)->DeleteLocalRef(env, c);
    return jfail(env) ? NULL : m;
}

static int callInt(JNIEnv *env, jobject o, const char *name, int *out) {
    jmethodID m = method(env, o, name, "()I");
    if (!m) return 1;
    *out = (*env)->CallIntMethod(env, o, m);
    return jfail(env);
}

static int copyBuffer(JNIEnv *env, jobject bmp, const char *name, void *raw, jlong size) {
    jobject buf = (*env)->NewDirectByteBuffer(env, raw, size);   /* fresh buffer: position 0 */
    if (jfail(env) || !buf) return 1;
    jmethodID m = method(env, bmp, name, "(Ljava/nio/Buffer;)V");
    if (m) (*env)->CallVoidMethod(env, bmp, m, buf);
    int bad = !m || jfail(env);
    (*env)->DeleteLocalRef(env, buf);
    return bad;
}

/* Finds the byte order of ARGB_8888 (RGBA on devices, BGRA on some hosts) from a red pixel. */
static void probeOrder(JNIEnv *env, jobject bmp, jobject cfg) {
    jclass c = (*env)->GetObjectClass(env, bmp);
    jmethodID m = (*env)->GetStaticMethodID(env, c, "createBitmap",
            "([IIILandroid/graphics/Bitmap$Config;)Landroid/graphics/Bitmap;");
    jintArray a = jfail(env) ? NULL : (*env)->NewIntArray(env, 1);
    jint red = (jint)0xFFFF0000u;
    uint32_t v = 0;
    if (a && !jfail(env)) {
        (*env)->SetIntArrayRegion(env, a, 0, 1, &red);
        jobject p = (*env)->CallStaticObjectMethod(env, c, m, a, 1, 1, cfg);
        if (!jfail(env) && p && !copyBuffer(env, p, "copyPixelsToBuffer", &v, 4))
            redShift = (v & 0xFF0000) == 0xFF0000 ? 16 : 0;
        if (p) (*env)->DeleteLocalRef(env, p);
        (*env)->DeleteLocalRef(env, a);
    }
    (*env)->DeleteLocalRef(env, c);
}

/* Size and format of a live RGB_565 or ARGB_8888 bitmap; nonzero for null, recycled or other. */
static int bmpInfo(JNIEnv *env, jobject bmp, Bmp *b) {
    if (!bmp) return 1;
    jmethodID m = method(env, bmp, "isRecycled", "()Z");
    if (!m) return 1;
    jboolean recycled = (*env)->CallBooleanMethod(env, bmp, m);
    if (jfail(env) || recycled) return 1;
    if (callInt(env, bmp, "getWidth", &b->w) || callInt(env, bmp, "getHeight", &b->h)
            || callInt(env, bmp, "getRowBytes", &b->rowBytes)) return 1;
    m = method(env, bmp, "getConfig", "()Landroid/graphics/Bitmap$Config;");
    jobject cfg = m ? (*env)->CallObjectMethod(env, bmp, m) : NULL;
    if (jfail(env) || !cfg) return 1;
    jstring name = NULL;
    if ((m = method(env, cfg, "name", "()Ljava/lang/String;")))
        name = (jstring)(*env)->CallObjectMethod(env, cfg, m);
    const char *s = jfail(env) || !name ? NULL : (*env)->GetStringUTFChars(env, name, NULL);
    b->bpp = !s ? 0 : !strcmp(s, "RGB_565") ? 2 : !strcmp(s, "ARGB_8888") ? 4 : 0;
    if (s) (*env)->ReleaseStringUTFChars(env, name, s);
    if (b->bpp == 4 && redShift < 0) probeOrder(env, bmp, cfg);
    if (name) (*env)->DeleteLocalRef(env, name);
    (*env)->DeleteLocalRef(env, cfg);
    return !b->bpp || (b->bpp == 4 && redShift < 0) || b->w <= 0 || b->h <= 0
            || b->rowBytes < b->w * b->bpp;
}

static uint32_t *bmpRead(JNIEnv *env, jobject bmp, const Bmp *b) {
    size_t size = (size_t)b->rowBytes * b->h;
    uint8_t *raw = malloc(size);
    uint32_t *px = malloc((size_t)b->w * b->h * 4), *p = px;
    if (!raw || !px || copyBuffer(env, bmp, "copyPixelsToBuffer", raw, (jlong)size)) {
        free(raw); free(px);
        return NULL;
    }
    for (int y = 0; y < b->h; y++) {
        const uint8_t *row = raw + (size_t)y * b->rowBytes;
        for (int x = 0; x < b->w; x++) {
            if (b->bpp == 2) {
                uint16_t v; memcpy(&v, row + 2 * x, 2);
                uint32_t r = v >> 11, g = (v >> 5) & 63, bl = v & 31;
                *p++ = ((r << 3 | r >> 2) << 16) | ((g << 2 | g >> 4) << 8) | (bl << 3 | bl >> 2);
            } else {
                uint32_t v; memcpy(&v, row + 4 * x, 4);
                *p++ = ((v >> redShift) & 255) << 16 | (v & 0xFF00) | ((v >> (16 - redShift)) & 255);
            }
        }
    }
    free(raw);
    return px;
}

static int bmpWrite(JNIEnv *env, jobject bmp, const Bmp *b, const uint32_t *px) {
    size_t size = (size_t)b->rowBytes * b->h;
    uint8_t *raw = calloc(size, 1);
    if (!raw) return 1;
    for (int y = 0; y < b->h; y++) {
        uint8_t *row = raw + (size_t)y * b->rowBytes;
        for (int x = 0; x < b->w; x++) {
            uint32_t c = *px++, r = c >> 16 & 255, g = c >> 8 & 255, bl = c & 255;
            if (b->bpp == 2) {
                uint16_t v = (uint16_t)((r >> 3) << 11 | (g >> 2) << 5 | bl >> 3);
                memcpy(row + 2 * x, &v, 2);
            } else {
                uint32_t v = 0xFF000000u | r << redShift | g << 8 | bl << (16 - redShift);
                memcpy(row + 4 * x, &v, 4);
            }
        }
    }
    int bad = copyBuffer(env, bmp, "copyPixelsFromBuffer", raw, (jlong)size);
    free(raw);
    return bad;
}

/* ---------- Warping by the displacement field (1/64 pixel, backward mapping) ---------- */

/* Bilinear mix of four pixels with 6-bit fractions; the weights sum to 64*64 as in do_shift. */
static uint32_t mix4(uint32_t a, uint32_t b, uint32_t c, uint32_t d, int fx, int fy) {
    int w00 = (64 - fx) * (64 - fy), w10 = fx * (64 - fy), w01 = (64 - fx) * fy, w11 = fx * fy;
    uint32_t out = 0;
    for (int s = 0; s < 24; s += 8)
        out |= (uint32_t)(((a >> s & 255) * w00 + (b >> s & 255) * w10 + (c >> s & 255) * w01
                + (d >> s & 255) * w11 + 2048) >> 12) << s;
    return out;
}

static jint calcRect(JNIEnv *env, jobject src, jobject dst, jint left, jint top, jint right,
        jint bottom, jintArray repers, jint power, int bilinear) {
    Bmp bs, bd;
    if (bmpInfo(env, src, &bs) || bmpInfo(env, dst, &bd) || bs.w != bd.w || bs.h != bd.h
            || !repers || (*env)->GetArrayLength(env, repers) < 2LL * bs.w * bs.h) return 1;
    int w = bs.w, h = bs.h;
    if (left < 0) left = 0;
    if (top < 0) top = 0;
    if (right > w) right = w;
    if (bottom > h) bottom = h;
    if (left >= right || top >= bottom) return 0;

    uint32_t *in = bmpRead(env, src, &bs), *out = in ? bmpRead(env, dst, &bd) : NULL;  /* src may be dst */
    jint *field = out ? (*env)->GetIntArrayElements(env, repers, NULL) : NULL;
    int bad = !field;
    if (field) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                const jint *r = field + 2 * ((size_t)y * w + x);
                /* sample position in 1/64 pixel: p*64 + R*power/64, kept inside the image */
                int64_t sx = ((int64_t)x * 4096 + (int64_t)r[0] * power) >> 6;
                int64_t sy = ((int64_t)y * 4096 + (int64_t)r[1] * power) >> 6;
                sx = sx < 0 ? 0 : sx > (w - 1) * 64LL ? (w - 1) * 64LL : sx;
                sy = sy < 0 ? 0 : sy > (h - 1) * 64LL ? (h - 1) * 64LL : sy;
                uint32_t *o = out + (size_t)y * w + x;
                if (!bilinear) {
                    *o = in[(size_t)((sy + 32) >> 6) * w + ((sx + 32) >> 6)];
                } else {
                    int ix = (int)(sx >> 6), iy = (int)(sy >> 6);
                    int ix1 = ix + 1 < w ? ix + 1 : ix, iy1 = iy + 1 < h ? iy + 1 : iy;
                    const uint32_t *r0 = in + (size_t)iy * w, *r1 = in + (size_t)iy1 * w;
                    *o = mix4(r0[ix], r0[ix1], r1[ix], r1[ix1], (int)(sx & 63), (int)(sy & 63));
                }
            }
        }
        (*env)->ReleaseIntArrayElements(env, repers, field, JNI_ABORT);
        bad = bmpWrite(env, dst, &bd, out);
    }
    free(in); free(out);
    return bad;
}

JNIEXPORT jint JNICALL Java_com_zenvetec_deformer_DeformerDoc_calcImgRectNoInterpolate(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint l, jint t, jint r, jint b, jintArray rep, jint power) {
    return calcRect(env, src, dst, l, t, r, b, rep, power, 0);
}

JNIEXPORT jint JNICALL Java_com_zenvetec_deformer_DeformerDoc_calcImgRectInterpolate(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint l, jint t, jint r, jint b, jintArray rep, jint power) {
    return calcRect(env, src, dst, l, t, r, b, rep, power, 1);
}

/* The working image (iw x ih) was the centred region of src with its aspect ratio, scaled down.
 * The field is stretched over that region; pixels outside it keep dst's own. */
JNIEXPORT jint JNICALL Java_com_zenvetec_deformer_DeformerDoc_calcImgFullSize(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jintArray repers, jint iw, jint ih, jint power,
        jintArray progress) {
    Bmp bs, bd;
    if (bmpInfo(env, src, &bs) || bmpInfo(env, dst, &bd) || bs.w != bd.w || bs.h != bd.h
            || iw <= 0 || ih <= 0 || !repers
            || (*env)->GetArrayLength(env, repers) < 2LL * iw * ih) return 1;
    int W = bs.w, H = bs.h, rw = W, rh = H;
    if ((int64_t)W * ih > (int64_t)H * iw) rw = (int)((int64_t)H * iw / ih);
    else rh = (int)((int64_t)W * ih / iw);
    if (rw <= 0 || rh <= 0) return 1;
    int rx = (W - rw) / 2, ry = (H - rh) / 2, last = -1;
    int hasProgress = progress && (*env)->GetArrayLength(env, progress) > 0;
    float sx = (float)rw / iw, sy = (float)rh / ih, k = power / 4096.f;

    uint32_t *in = bmpRead(env, src, &bs), *out = in ? bmpRead(env, dst, &bd) : NULL;
    jint *field = out ? (*env)->GetIntArrayElements(env, repers, NULL) : NULL;
    int bad = !field;
    for (int Y = ry; field && !bad && Y < ry + rh; Y++) {
        int pct = (int)((int64_t)(Y - ry) * 100 / rh);
        if (hasProgress && pct != last) {
            (*env)->SetIntArrayRegion(env, progress, 0, 1, &pct);
            bad = jfail(env);
            last = pct;
        }
        float v = (Y - ry + 0.5f) / sy - 0.5f;
        v = v < 0 ? 0 : v > ih - 1 ? ih - 1 : v;
        int v0 = (int)v, v1 = v0 + 1 < ih ? v0 + 1 : v0;
        float fv = v - v0;
        for (int X = rx; X < rx + rw; X++) {
            float u = (X - rx + 0.5f) / sx - 0.5f;
            u = u < 0 ? 0 : u > iw - 1 ? iw - 1 : u;
            int u0 = (int)u, u1 = u0 + 1 < iw ? u0 + 1 : u0;
            float fu = u - u0, d[2];
            for (int c = 0; c < 2; c++) {   /* field at (u, v), bilinear */
                float a = field[2 * ((size_t)v0 * iw + u0) + c], b = field[2 * ((size_t)v0 * iw + u1) + c];
                float e = field[2 * ((size_t)v1 * iw + u0) + c], f = field[2 * ((size_t)v1 * iw + u1) + c];
                d[c] = (a + (b - a) * fu) * (1 - fv) + (e + (f - e) * fu) * fv;
            }
            float px = X + d[0] * k * sx, py = Y + d[1] * k * sy;
            px = px < rx ? rx : px > rx + rw - 1 ? rx + rw - 1 : px;
            py = py < ry ? ry : py > ry + rh - 1 ? ry + rh - 1 : py;
            int x0 = (int)px, y0 = (int)py, x1 = x0 + 1 < W ? x0 + 1 : x0, y1 = y0 + 1 < H ? y0 + 1 : y0;
            const uint32_t *r0 = in + (size_t)y0 * W, *r1 = in + (size_t)y1 * W;
            out[(size_t)Y * W + X] = mix4(r0[x0], r0[x1], r1[x0], r1[x1],
                    (int)((px - x0) * 64), (int)((py - y0) * 64));
        }
    }
    if (field) (*env)->ReleaseIntArrayElements(env, repers, field, JNI_ABORT);
    if (!bad) bad = bmpWrite(env, dst, &bd, out);
    if (!bad && hasProgress) {
        jint done = 100;
        (*env)->SetIntArrayRegion(env, progress, 0, 1, &done);
        bad = jfail(env);
    }
    free(in); free(out);
    return bad;
}

/* ---------- Hand-drawn looks: pencil sketch by colour dodge ---------- */

/* Box blur (radius r, window clipped at the edges) of a w x h byte plane, rows then columns. */
static void boxBlur(uint8_t *p, int w, int h, int r, uint32_t *sum) {
    for (int pass = 0; pass < 2; pass++) {
        int n = pass ? h : w, lines = pass ? w : h;
        size_t step = pass ? (size_t)w : 1, next = pass ? 1 : (size_t)w;
        uint8_t *tmp = malloc(n);
        if (!tmp) return;
        for (int l = 0; l < lines; l++) {
            uint8_t *q = p + l * next;
            sum[0] = 0;
            for (int i = 0; i < n; i++) sum[i + 1] = sum[i] + q[i * step];
            for (int i = 0; i < n; i++) {
                int a = i - r < 0 ? 0 : i - r, b = i + r + 1 > n ? n : i + r + 1;
                tmp[i] = (uint8_t)((sum[b] - sum[a]) / (b - a));
            }
            for (int i = 0; i < n; i++) q[i * step] = tmp[i];
        }
        free(tmp);
    }
}

/* type 0: gray pencil; 1: darker, wider strokes; 2: coloured pencil. */
JNIEXPORT jint JNICALL Java_com_zenvetec_deformer_DeformerDoc_effectHandDraw(JNIEnv *env,
        jclass cls, jobject src, jobject dst, jint type) {
    Bmp bs, bd;
    if (type < 0 || type > 2 || bmpInfo(env, src, &bs) || bmpInfo(env, dst, &bd)
            || bs.w != bd.w || bs.h != bd.h) return 1;
    int w = bs.w, h = bs.h, r = 1 + (w < h ? w : h) / 200;
    size_t n = (size_t)w * h;
    if (type == 1) r = 2 * r + 1;
    uint32_t *px = bmpRead(env, src, &bs);
    uint8_t *gray = malloc(n), *blur = malloc(n);
    uint32_t *sum = malloc(((w > h ? w : h) + 1) * sizeof(uint32_t));
    int bad = !px || !gray || !blur || !sum;
    if (!bad) {
        for (size_t i = 0; i < n; i++) {
            uint32_t c = px[i];
            gray[i] = (uint8_t)(((c >> 16 & 255) * 77 + (c >> 8 & 255) * 150 + (c & 255) * 29 + 128) >> 8);
            blur[i] = 255 - gray[i];
        }
        boxBlur(blur, w, h, r, sum);
        for (size_t i = 0; i < n; i++) {
            uint32_t g = gray[i], b = blur[i], s = b >= 255 ? 255 : g * 255 / (255 - b), c = px[i];
            if (s > 255) s = 255;
            if (type == 0) {
                px[i] = s << 16 | s << 8 | s;
            } else if (type == 1) {
                s = s * s / 255;
                px[i] = s << 16 | s << 8 | s;
            } else {   /* each channel times s/255, then halfway toward s */
                uint32_t out = 0;
                for (int sh = 0; sh < 24; sh += 8)
                    out |= (((c >> sh & 255) * s / 255 + s) / 2) << sh;
                px[i] = out;
            }
        }
        bad = bmpWrite(env, dst, &bd, px);
    }
    free(px); free(gray); free(blur); free(sum);
    return bad;
}

/* ---------- GIF writer: one global palette from a histogram, LZW frames ---------- */

static struct {
    uint32_t hist[65536];     /* colour counts by RGB_565 value, from calcPalette */
    int16_t map[65536];       /* RGB_565 -> palette index, -1 = not looked up yet */
    uint8_t pal[256][3];
    int npal, w, h, delay, dither;
    FILE *f;
} gif;

static uint32_t to565(uint32_t c) { return (c >> 19 & 31) << 11 | (c >> 10 & 63) << 5 | (c >> 3 & 31); }
static int ch565(uint32_t v, int ch) {   /* 8-bit channel 0=r 1=g 2=b of an RGB_565 value */
    uint32_t r = v >> 11, g = v >> 5 & 63, b = v & 31;
    return ch == 0 ? (int)(r << 3 | r >> 2) : ch == 1 ? (int)(g << 2 | g >> 4) : (int)(b << 3 | b >> 2);
}

typedef struct { uint32_t count; uint16_t c; } Entry;
static int sortCh;
static int byChannel(const void *a, const void *b) {
    return ch565(((const Entry *)a)->c, sortCh) - ch565(((const Entry *)b)->c, sortCh);
}

/* Median cut over the histogram into at most 256 colours; a uniform palette if it is empty. */
static void buildPalette(void) {
    Entry *e = malloc(65536 * sizeof(Entry));
    int n = 0, lo[256], hi[256], nbox = 1;
    for (int c = 0; e && c < 65536; c++)
        if (gif.hist[c]) { e[n].count = gif.hist[c]; e[n++].c = (uint16_t)c; }
    if (n == 0) {
        for (int i = 0; i < 216; i++) {
            gif.pal[i][0] = i / 36 * 51; gif.pal[i][1] = i / 6 % 6 * 51; gif.pal[i][2] = i % 6 * 51;
        }
        gif.npal = 216;
        free(e);
        return;
    }
    lo[0] = 0; hi[0] = n;
    while (nbox < 256) {
        int best = -1, bestCh = 0;
        uint64_t bestScore = 0;
        for (int b = 0; b < nbox; b++) {
            if (hi[b] - lo[b] < 2) continue;
            uint64_t count = 0;
            for (int ch = 0; ch < 3; ch++) {
                int mn = 255, mx = 0;
                for (int i = lo[b]; i < hi[b]; i++) {
                    int v = ch565(e[i].c, ch);
                    mn = v < mn ? v : mn; mx = v > mx ? v : mx;
                    if (ch == 0) count += e[i].count;
                }
                uint64_t score = (uint64_t)(mx - mn) * count;
                if (score > bestScore) { bestScore = score; best = b; bestCh = ch; }
            }
        }
        if (best < 0) break;
        sortCh = bestCh;
        qsort(e + lo[best], hi[best] - lo[best], sizeof(Entry), byChannel);
        uint64_t total = 0, acc = 0;
        for (int i = lo[best]; i < hi[best]; i++) total += e[i].count;
        int cut = lo[best] + 1;
        while (cut < hi[best] - 1 && (acc += e[cut - 1].count) < total / 2) cut++;
        lo[nbox] = cut; hi[nbox] = hi[best]; hi[best] = cut; nbox++;
    }
    for (int b = 0; b < nbox; b++) {
        uint64_t s[3] = {0, 0, 0}, count = 0;
        for (int i = lo[b]; i < hi[b]; i++) {
            for (int ch = 0; ch < 3; ch++) s[ch] += (uint64_t)ch565(e[i].c, ch) * e[i].count;
            count += e[i].count;
        }
        for (int ch = 0; ch < 3; ch++) gif.pal[b][ch] = (uint8_t)((s[ch] + count / 2) / count);
    }
    gif.npal = nbox;
    free(e);
}

static int nearest(uint32_t c565) {
    if (gif.map[c565] < 0) {
        int best = 0, bestD = 1 << 30;
        for (int i = 0; i < gif.npal; i++) {
            int dr = ch565(c565, 0) - gif.pal[i][0], dg = ch565(c565, 1) - gif.pal[i][1];
            int db = ch565(c565, 2) - gif.pal[i][2], d = dr * dr + dg * dg + db * db;
            if (d < bestD) { bestD = d; best = i; }
        }
        gif.map[c565] = (int16_t)best;
    }
    return gif.map[c565];
}

static void put16(int v) { fputc(v & 255, gif.f); fputc(v >> 8 & 255, gif.f); }

typedef struct { uint8_t blk[255]; int n, bits; uint32_t acc; } BitOut;

static void outByte(BitOut *o, int b) {
    o->blk[o->n++] = (uint8_t)b;
    if (o->n == 255) { fputc(255, gif.f); fwrite(o->blk, 1, 255, gif.f); o->n = 0; }
}

static void outCode(BitOut *o, int code, int size) {
    o->acc |= (uint32_t)code << o->bits;
    for (o->bits += size; o->bits >= 8; o->bits -= 8, o->acc >>= 8) outByte(o, o->acc & 255);
}

/* GIF LZW with 8-bit roots; the dictionary is a trie of first-child / next-sibling links. */
static void writeLzw(const uint8_t *idx, size_t n) {
    uint16_t first[4096], sibling[4096];
    uint8_t chr[4096];
    BitOut o = { .n = 0, .bits = 0, .acc = 0 };
    int size = 9, avail = 258, cur = idx[0];
    memset(first, 0, sizeof first);
    fputc(8, gif.f);
    outCode(&o, 256, size);
    for (size_t i = 1; i < n; i++) {
        int c = idx[i], k = first[cur];
        while (k && chr[k] != c) k = sibling[k];
        if (k) { cur = k; continue; }
        outCode(&o, cur, size);
        if (avail >= (1 << size) && size < 12) size++;
        if (avail < 4096) {
            chr[avail] = (uint8_t)c; first[avail] = 0;
            sibling[avail] = first[cur]; first[cur] = (uint16_t)avail++;
        } else {   /* table full: clear code, start again */
            outCode(&o, 256, size);
            size = 9; avail = 258;
            memset(first, 0, 256 * sizeof first[0]);
        }
        cur = c;
    }
    outCode(&o, cur, size);
    if (avail >= (1 << size) && size < 12) size++;
    outCode(&o, 257, size);
    if (o.bits) outByte(&o, o.acc & 255);
    if (o.n) { fputc(o.n, gif.f); fwrite(o.blk, 1, o.n, gif.f); }
    fputc(0, gif.f);
}

static int gifReset(void) {
    int bad = gif.f && fclose(gif.f) != 0;
    memset(&gif, 0, sizeof gif);
    return bad;
}

JNIEXPORT jint JNICALL Java_com_zenvetec_deformer_GifAnimator_calcPalette(JNIEnv *env, jclass cls,
        jobject frame) {
    Bmp b;
    uint32_t *px = bmpInfo(env, frame, &b) ? NULL : bmpRead(env, frame, &b);
    if (!px) return 1;
    for (size_t i = 0, n = (size_t)b.w * b.h; i < n; i++) {
        uint32_t *h = &gif.hist[to565(px[i])];
        if (*h < UINT32_MAX) (*h)++;
    }
    free(px);
    return 0;
}

/* fps: frames per second; dither nonzero turns on Floyd-Steinberg dithering. */
JNIEXPORT jint JNICALL Java_com_zenvetec_deformer_GifAnimator_start(JNIEnv *env, jclass cls,
        jint w, jint h, jstring file, jint fps, jint dither) {
    if (gif.f) { fclose(gif.f); gif.f = NULL; }
    if (w <= 0 || h <= 0 || w > 65535 || h > 65535 || !file) { gifReset(); return 1; }
    buildPalette();
    memset(gif.hist, 0, sizeof gif.hist);
    memset(gif.map, 0xFF, sizeof gif.map);
    gif.w = w; gif.h = h; gif.dither = dither != 0;
    gif.delay = fps > 0 ? (100 + fps / 2) / fps : 10;
    const char *path = (*env)->GetStringUTFChars(env, file, NULL);
    if (jfail(env) || !path) return 1;
    gif.f = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, file, path);
    if (!gif.f) return 1;
    fwrite("GIF89a", 1, 6, gif.f);
    put16(w); put16(h);
    fputc(0xF7, gif.f); fputc(0, gif.f); fputc(0, gif.f);   /* global table of 256, 8 bits */
    for (int i = 0; i < 256; i++) fwrite(gif.pal[i < gif.npal ? i : 0], 1, 3, gif.f);
    fwrite("\x21\xFF\x0BNETSCAPE2.0\x03\x01\x00\x00\x00", 1, 19, gif.f);   /* loop forever */
    return ferror(gif.f) != 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetec_deformer_GifAnimator_addFrame(JNIEnv *env, jclass cls,
        jobject frame) {
    Bmp b;
    if (!gif.f || bmpInfo(env, frame, &b) || b.w != gif.w || b.h != gif.h) return 1;
    uint32_t *px = bmpRead(env, frame, &b);
    uint8_t *idx = malloc((size_t)b.w * b.h);
    int *err = calloc(6 * ((size_t)b.w + 2), sizeof(int));   /* this row's and the next row's error */
    if (!px || !idx || !err) { free(px); free(idx); free(err); return 1; }
    for (int y = 0; y < b.h; y++) {
        int *cur = err + 3 * (y & 1) * (b.w + 2), *nxt = err + 3 * (~y & 1) * (b.w + 2);
        memset(nxt, 0, 3 * (b.w + 2) * sizeof(int));
        for (int x = 0; x < b.w; x++) {
            size_t i = (size_t)y * b.w + x;
            if (!gif.dither) { idx[i] = (uint8_t)nearest(to565(px[i])); continue; }
            int c[3];
            for (int ch = 0; ch < 3; ch++) {
                int v = (int)(px[i] >> (16 - 8 * ch) & 255) + cur[3 * (x + 1) + ch] / 16;
                c[ch] = v < 0 ? 0 : v > 255 ? 255 : v;
            }
            idx[i] = (uint8_t)nearest(to565((uint32_t)(c[0] << 16 | c[1] << 8 | c[2])));
            for (int ch = 0; ch < 3; ch++) {
                int e = c[ch] - gif.pal[idx[i]][ch];
                cur[3 * (x + 2) + ch] += e * 7;
                nxt[3 * x + ch] += e * 3;
                nxt[3 * (x + 1) + ch] += e * 5;
                nxt[3 * (x + 2) + ch] += e;
            }
        }
    }
    fwrite("\x21\xF9\x04\x04", 1, 4, gif.f);   /* graphic control: keep the frame, delay */
    put16(gif.delay);
    fputc(0, gif.f); fputc(0, gif.f);
    fputc(0x2C, gif.f);                         /* image descriptor: whole canvas */
    put16(0); put16(0); put16(b.w); put16(b.h);
    fputc(0, gif.f);
    writeLzw(idx, (size_t)b.w * b.h);
    free(px); free(idx); free(err);
    return ferror(gif.f) != 0;
}

JNIEXPORT jint JNICALL Java_com_zenvetec_deformer_GifAnimator_end(JNIEnv *env, jclass cls) {
    int bad = gif.f && (fputc(0x3B, gif.f) == EOF || ferror(gif.f));
    return gifReset() | bad;
}
