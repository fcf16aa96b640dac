/*
 * Writes a small JFIF file with ImageIO into a temporary folder, then checks that EXIF set through
 * the app's ExifInterface and XMP set on a parsed image survive a save and are read back. The EXIF
 * tests save in place and reopen the file; the XMP tests parse the file, set properties, save to a
 * byte array and parse those bytes again. The last test covers the TIFF header search and
 * unparseable input.
 */
package com.ixlalor.media

import android.util.Rational
import com.ixlalor.base.SimpleRef
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import javax.imageio.ImageIO

/**
 * EXIF and XMP written into a saved JPEG and read back.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class JpegMetadataTest {

    /**
     * A fresh folder for each test, removed after it; createJpegFile always asks for photo.jpg, so
     * it can run only once per test, since newFile fails on a name that exists.
     */
    @get:Rule
    val folder = TemporaryFolder()


    // Write a small JPEG (JFIF, no EXIF) to a file.
    private fun createJpegFile(width: Int = 64, height: Int = 48): File {
        val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
        for (y in 0 until height)
            for (x in 0 until width)
                // Red grows with x and blue with y, four levels a pixel: at the default size, x 63
                // gives red 252 and y 47 gives blue 188. The infix shl and or are evaluated left
                // to right, so the shift happens before the or.
                image.setRGB(x, y, (x * 4) shl 16 or (y * 4))
        val file = folder.newFile("photo.jpg")
        ImageIO.write(image, "jpg", file)
        return file
    }


    @Test
    fun exposureTimeSavedAsExactRationalAndReadBack() {
        val file = createJpegFile()
        ExifInterface(file.absolutePath).apply {
            setAttribute(android.media.ExifInterface.TAG_MAKE, "Ixlalor")
            setAttribute(android.media.ExifInterface.TAG_EXPOSURE_TIME, "1/3")
            saveAttributes()
        }

        // A new ExifInterface reads what saveAttributes wrote into the file, not values cached in
        // the instance that set them.
        val exif = ExifInterface(file.absolutePath)
        assertEquals("Ixlalor", exif.getAttribute(android.media.ExifInterface.TAG_MAKE))
        // the base class keeps a decimal; the value patched into the file is the exact rational
        assertEquals(Rational(1, 3), exif.getAttributeRational(android.media.ExifInterface.TAG_EXPOSURE_TIME))
    }


    @Test
    fun xmpPropertiesSavedIntoJpegWithExifAndReadBack() {
        val file = createJpegFile()
        ExifInterface(file.absolutePath).apply {
            setAttribute(android.media.ExifInterface.TAG_MAKE, "Ixlalor")
            saveAttributes()
        }

        // add XMP as the photo saving task does
        val image = FileInputStream(file).use { ImageUtils.parseImage(it) } as XMPContainer
        assertNull(image.xmpMeta)
        assertTrue(image.setXMPProperty(OnePlusXMP.KEY_LENS_FACING, "Back"))
        assertTrue(image.setXMPProperty(OnePlusXMP.KEY_IS_HDR_ACTIVE, true))
        // A list becomes an XMP array whose items are numbered from 1, which is why item 2 below
        // is 7.
        assertTrue(image.setXMPProperty(OnePlusXMP.KEY_SCENE_DETECT_RESULT_IDS, listOf(3, 7)))
        assertTrue(image.setXMPProperty(GPanoXMP.KEY_CROPPED_AREA_IMAGE_WIDTH_PIXELS, 4000))
        // save reports success and writes the image with its XMP into the stream; these bytes, not
        // the file, are parsed again.
        val saved = ByteArrayOutputStream().also { assertTrue((image as EncodedImage).save(it)) }.toByteArray()

        // read XMP back
        val reloaded = ImageUtils.parseImage(ByteArrayInputStream(saved)) as XMPContainer
        val xmp = reloaded.xmpMeta
        assertNotNull(xmp)
        assertEquals("Back", xmp.getPropertyString(OnePlusXMP.NAMESPACE, "LensFacing"))
        assertEquals(true, xmp.getPropertyBoolean(OnePlusXMP.NAMESPACE, "IsHDRActive"))
        assertEquals(2, xmp.countArrayItems(OnePlusXMP.NAMESPACE, "SceneDetectResultIds"))
        assertEquals("7", xmp.getArrayItem(OnePlusXMP.NAMESPACE, "SceneDetectResultIds", 2).value)
        assertEquals(4000, xmp.getPropertyInteger(GPanoXMP.NAMESPACE, "CroppedAreaImageWidthPixels"))

        // EXIF is kept in the saved image
        val reloadedFile = folder.newFile("saved.jpg").also { it.writeBytes(saved) }
        assertEquals("Ixlalor", ExifInterface(reloadedFile.absolutePath).getAttribute(android.media.ExifInterface.TAG_MAKE))
    }


    @Test
    fun replacingXmpKeepsOnlyOneXmpSegment() {
        val file = createJpegFile()
        val first = FileInputStream(file).use { ImageUtils.parseImage(it) } as XMPContainer
        first.setXMPProperty(OnePlusXMP.KEY_SCENE, "HDR")
        val once = ByteArrayOutputStream().also { (first as EncodedImage).save(it) }.toByteArray()

        // the processed picture takes over the XMP of the original
        val second = ImageUtils.parseImage(ByteArrayInputStream(once)) as XMPContainer
        second.setXMPProperty(OnePlusXMP.KEY_SCENE, "AutoHDR")
        val twice = ByteArrayOutputStream().also { (second as EncodedImage).save(it) }.toByteArray()

        val header = "http://ns.adobe.com/xap/1.0/".toByteArray()
        // Counts every offset where the XMP segment header matches byte for byte; a save that
        // added a second segment instead of replacing the first would give 2.
        val count = (0..twice.size - header.size).count { i -> header.indices.all { twice[i + it] == header[it] } }
        assertEquals(1, count)
        val reloaded = ImageUtils.parseImage(ByteArrayInputStream(twice)) as XMPContainer
        assertEquals("AutoHDR", reloaded.xmpMeta.getPropertyString(OnePlusXMP.NAMESPACE, "Scene"))
    }


    @Test
    fun tiffHeaderFoundAndStreamMovedBack() {
        val file = createJpegFile()
        ExifInterface(file.absolutePath).apply {
            setAttribute(android.media.ExifInterface.TAG_MAKE, "Ixlalor")
            saveAttributes()
        }
        FileInputStream(file).use { stream ->
            val offset = SimpleRef(0L)
            val littleEndian = SimpleRef(false)
            // The Make tag saved just above gives the file an EXIF block, so there is a TIFF
            // header for the search to find.
            assertTrue(ImageUtils.findTiffHeader(stream, offset, littleEndian))
            // the stream is back at the start of the JPEG
            assertEquals(0xFF, stream.read())
            // 0xFF then 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xD8, stream.read())
        }
        // Three bytes match no image format, and parseImage answers null rather than throwing.
        assertEquals(null, ImageUtils.parseImage(ByteArrayInputStream(byteArrayOf(1, 2, 3))))
    }
}
