/*
 * Turns the edit timeline into per-layer encoder inputs and starts one encode into a temporary
 * MP4, which ExportResultHandler then saves. export derives an even-sized output frame from the
 * on-screen video rectangle and keeps the beans that overlap the timeline. It sorts each bean into
 * the edit, image or active list by layer type and active state, with create filling each
 * VideoInfo. The cancelled flag and the last encoder are shared state: export resets the flag,
 * cancel sets it and stops the encoder, and the handler reads it when saving.
 */
package com.pribelio.function.export

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import com.pribelio.utils.VideoSaver
import com.pribelio.function.S.texture.VideoEncoder
import com.pribelio.function.videoinfo.VideoInfo
import com.pribelio.function.editor.track.BeanGroup
import com.pribelio.function.editor.track.EditBean
import com.pribelio.function.editor.track.StickerEffect
import com.pribelio.function.editor.track.ThemeEditController
import com.pribelio.function.editor.track.ThumbnailClip
import com.pribelio.ui.dialog.ExportSettings
import com.pribelio.ui.widget.gesture.GestureHost
import com.pribelio.utils.MediaTypeChecker
import kotlin.math.min

object VideoExporter {
    private const val JPG_EXTENSION = ".jpg"
    private const val PNG_EXTENSION = ".png"
    private const val AAC_EXTENSION = ".aac"
    private const val MP4_EXTENSION = ".mp4"
    private const val TXT_EXTENSION = ".txt"

    /**
     * Reset by each export, set only by cancel, and read by ExportResultHandler when the save
     * starts.
     */
    internal var cancelled = false
        private set
    /**
     * Only the most recently started encoder is kept, so cancel reaches that one.
     */
    private var encoder: VideoEncoder? = null

    interface ExportCallback {
        fun onStart()
        fun onFinish(result: ShellRunner.CommandResult)
    }

    /**
     * Builds the layer infos of all effects in range and starts encoding them into a temporary file.
     * The callback is told when encoding starts and gets the result once the video is saved to [outputPath].
     */
    fun export(controller: ThemeEditController?, videoGroup: BeanGroup, staticGroup: BeanGroup,
                       gestureHost: GestureHost, outputPath: String, settings: ExportSettings.Resolution, callback: ExportCallback?) {
        // Prepare
        cancelled = false
        val editVideoInfos = mutableListOf<VideoInfo>()
        val activeVideoInfos = mutableListOf<VideoInfo>()
        val editImageInfos = mutableListOf<VideoInfo>()
        val showRect = gestureHost.videoRect

        // This is the aspect ratio of the preview. A portrait or square preview keeps the shorter
        // preset side as its width, and a landscape preview keeps it as its height. For example, a
        // 960x540 preview with a 1280x720 preset gives h 720 and w 1279. A NaN ratio matches
        // neither branch and leaves both sides at 0.
        val result = showRect.width().toFloat() / showRect.height().toFloat()
        var w: Int = 0
        var h: Int = 0
        if (result <= 1) {
            w = min(settings.width, settings.height)
            h = (w / result).toInt()
        } else if (result > 1) {
            h = min(settings.width, settings.height)
            w = (h * result).toInt()
        }
        // Halving and then doubling in integer arithmetic rounds each side down to an even number,
        // so 1279 becomes 1278.
        w = (w / 2) * 2
        h = (h / 2) * 2

        // These multipliers convert preview pixels to output pixels. They are used to scale both
        // effect bounds and effect bitmaps.
        val scaleWidthFactor = w / showRect.width().toFloat()
        val scaleHeightFactor = h / showRect.height().toFloat()

        val duration = videoGroup.totalDuration
        // Keeps beans whose kind is not 1 and whose destination range overlaps [0, duration). For
        // a 5000 duration, a bean from 4000 to 6000 is kept, but one starting at 5000 is not.
        val effectBeans = videoGroup.beans.filter {
            it.kind != 1
                    && it.timeRange.dstStartTime < duration
                    && it.timeRange.dstEndTime > 0
        }.toMutableList()

        val stickers = staticGroup.beans.filter {
            it.kind != 1
                    && it.timeRange.dstStartTime < duration
                    && it.timeRange.dstEndTime > 0
        }

        // Without any primary bean a black background clip carries the secondary effects
        if (effectBeans.isEmpty() && stickers.isNotEmpty()) {
            // The filler clip spans destination and source times 0 to 10. It is added to the edit
            // list here and is also appended to effectBeans, which the handler's failure report
            // lists.
            val bean = ThumbnailClip()
            val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444)
            val canvas = Canvas(bitmap)
            val paint = Paint()
            paint.color = Color.BLACK
            canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
            bean.thumbnailBitmap = bitmap
            bean.layer = MediaTypeChecker.EffectType.COLOR
            bean.isActive = true

            bean.timeRange.dstStartTime = 0
            bean.timeRange.dstEndTime = 10
            bean.timeRange.srcStartTime = 0
            bean.timeRange.srcEndTime = 10

            create(null, w, h, 0, 0f, 0f, bitmap, bean, RectF(0f, 0f, w.toFloat(), h.toFloat()), 1f)?.let { editVideoInfos.add(it) }
            effectBeans.add(bean)
        }
        effectBeans.addAll(stickers)

        effectBeans.forEach { item ->
            if (item.layer == MediaTypeChecker.EffectType.VIDEO) {
                item as StickerEffect
                val view = gestureHost.findView(item)
                // Only kind-0 beans that have a view on the gesture host are exported; all others
                // are dropped without a VideoInfo.
                if (item.kind == 0 && view != null) {
                    val rect = gestureHost.boundsOf(item)

                    // scale
                    rect.left  *= scaleWidthFactor
                    rect.top   *= scaleHeightFactor
                    rect.right *= scaleWidthFactor
                    rect.bottom*= scaleHeightFactor
                    val width  = rect.width()
                    val height = rect.height()

                    val angle = view.rotation
                    // Offsets are measured in units of the effect's own size, both centres in
                    // output pixels. Example: a centre 100 px right of the frame centre on a
                    // 200 px-wide rect gives 0.5.
                    val translateXFactor = (rect.centerX() - showRect.centerX() * scaleWidthFactor) / width
                    val translateYFactor = (rect.centerY() - showRect.centerY() * scaleHeightFactor) / height
                    // This is the larger share of the frame that the rect covers in either
                    // direction, computed in float. For example, a 360x200 rect in a 720x1280
                    // frame gives max(0.5, 0.156) = 0.5.
                    val scaleFactor = Math.max(width / w, height / h)
                    // Beans without text produce no VideoInfo. The text is passed to create as its
                    // path, so the size comes from the sticker's own bounds.
                    if (item.text != null) {
                        val videoInfo = create(item.text, w, h, angle.toInt(), translateXFactor, translateYFactor,
                                null, item, rect, scaleFactor)
                        if (videoInfo != null) {
                            // Active layers go to both the edit and active lists, while inactive
                            // ones go only to the image list.
                            if (item.isActive) {
                                editVideoInfos.add(videoInfo)
                                activeVideoInfos.add(videoInfo)
                            } else {
                                editImageInfos.add(videoInfo)
                            }
                        }
                    }
                }
            } else if (item.layer == MediaTypeChecker.EffectType.AUDIO) {
                item as StickerEffect
                // Audio entries carry only the path and the bean, and they go into the active list
                // alone.
                val videoInfo = VideoInfo()
                videoInfo.path = item.text
                videoInfo.editInfo = item
                activeVideoInfos.add(videoInfo)
            } else if (item.layer == MediaTypeChecker.EffectType.GIF) {
                // nothing to draw for GIF layers
            } else if (item.layer == MediaTypeChecker.EffectType.IMAGE) {
                // Image layers are exported as a solid black full-frame bitmap rather than from
                // their own content.
                val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444)
                val canvas = Canvas(bitmap)
                val paint = Paint()
                paint.color = Color.BLACK
                canvas.drawRect(0f, 0f, w.toFloat(), h.toFloat(), paint)
                if (bitmap != null) {
                    create(null, w, h, 0, 0f, 0f, bitmap, item, RectF(0f, 0f, w.toFloat(), h.toFloat()), 1f)?.let {
                        if (item.isActive) {
                            editVideoInfos.add(it)
                        } else {
                            editImageInfos.add(it)
                        }
                    }
                }
            } else { // remaining effects are rendered to a full-frame bitmap
                item as StickerEffect
                // Active effects need a kind-0 bean with a view and take the view's rotation.
                // Inactive ones are rendered without a view check and with angle 0.
                if (item.isActive) {
                    val view = gestureHost.findView(item)
                    if (item.kind == 0 && view != null) {
                        val angle = view.rotation
                        val bitmap = item.getEffectBitmap(gestureHost, 0, scaleWidthFactor, scaleHeightFactor, false)
                        if (bitmap != null) {
                            create(null, w, h, angle.toInt(), 0f, 0f, bitmap, item, RectF(0f, 0f, w.toFloat(), h.toFloat()), 1f)?.let { editVideoInfos.add(it) }
                        }
                    }
                } else {
                    val bitmap = item.getEffectBitmap(gestureHost, 0, scaleWidthFactor, scaleHeightFactor, false)
                    if (bitmap != null) {
                        create(null, w, h, 0, 0f, 0f, bitmap, item, RectF(0f, 0f, w.toFloat(), h.toFloat()), 1f)?.let { editImageInfos.add(it) }
                    }
                }
            }
        }

        // The encoder writes to this file. The handler later saves from it to outputPath and then
        // deletes it.
        val outputFileName = VideoSaver.createOutputPath(extension = MP4_EXTENSION)
        encoder = VideoEncoder(videoGroup.totalDuration)
        encoder?.let {
            // The listener is set before run so the handler receives onStart and onFinish from
            // this encoder.
            it.setup(controller, editVideoInfos, editImageInfos, activeVideoInfos, outputFileName)
            it.setListener(ExportResultHandler(callback, outputFileName, videoGroup, staticGroup, gestureHost, outputPath, settings, controller, effectBeans))
            it.run()
        }
    }

    /**
     * Returns null only when a path is given for a bean that is not a StickerEffect. With a path,
     * the size comes from the sticker's bounds; without one, it is the full output size.
     */
    private fun create(path: String?, videoWidth: Int, videoHeight: Int, angle: Int, translateXFactor: Float, translateYFactor: Float, bitmap: Bitmap?, item: EditBean, rect: RectF, scaleFactor: Float): VideoInfo? {
        var videoInfo = VideoInfo()
        if (path != null) {
            if (item is StickerEffect) {
                videoInfo.path = path
                videoInfo.rotation = item.opacity.toInt()
                videoInfo.width  = item.bounds.width().toInt()
                videoInfo.height = item.bounds.height().toInt()
                videoInfo.duration = item.anchor.toInt()
            } else {
                return null
            }
        } else {
            videoInfo.width  = videoWidth
            videoInfo.height = videoHeight
        }
        videoInfo.videoWidth  = videoWidth
        videoInfo.videoHeight = videoHeight
        videoInfo.angle = angle
        videoInfo.scaleXFactor = scaleFactor
        videoInfo.scaleYFactor = scaleFactor
        videoInfo.translateXFactor = translateXFactor
        videoInfo.translateYFactor = translateYFactor
        videoInfo.bitmap = bitmap
        videoInfo.editInfo = item

        // The rect is stored in these fields as they are named: cropHeight holds its left edge,
        // cutEnd the gap from its bottom to the frame bottom, displayHeight its width and
        // cropWidth its height. For example, rect (100, 300, 460, 500) in a 1280-high frame gives
        // 100, 780, 360 and 200.
        videoInfo.cropHeight = rect.left.toInt()
        videoInfo.cutEnd = videoHeight - rect.top.toInt() - rect.height().toInt()
        videoInfo.displayHeight = rect.width().toInt()
        videoInfo.cropWidth = rect.height().toInt()
        return videoInfo
    }

    /**
     * The flag is set before the encoder is stopped, so the handler's save call sees it once
     * encoding ends.
     */
    fun cancel() {
        cancelled = true
        encoder?.cancel()
    }
}
