package com.sensetime.faceapi.evaluate;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.beldatec.faceapi.FaceLibrary;
import com.beldatec.faceapi.utils.ColorConvertUtil;

/**
 * 人脸亮度评估，调用前需要先检测到人脸，通过人脸框计算面部亮度
 */
public class FaceBrightEvaluation {

	public enum BrightEvaluationFormat {
		/**
		 * 彩色图像，rgba排列
		 */
		RGBA8888(0x0),
		/**
		 * 彩色图像，bgra排列
		 */
		BGRA8888(0x1),
		/**
		 * 彩色图像，yuv排列
		 */
		YUV(0x2),
		/**
		 * 灰度图像，亮度数据取y
		 */
		Gray_YUV(0x3),
		/**
		 * 灰度图像，bgra数据
		 */
		Gray_BGRA(0x4),
		/**
		 * 灰度图像，rgba数据
		 */
		Gray_RGBA(0x5);

		private final int nativeInt;

		private BrightEvaluationFormat(int value) {
			this.nativeInt = value;
		}

		public int getValue() {
			return nativeInt;
		}
	}

	/**
	 * @param mBitmap 图片资源
	 * @param faceRect 人脸框
	 * @return 面部亮度评估值，图片为空或已回收时返回0
	 */
	public static int faceBrightEvaluate(Bitmap mBitmap, Rect faceRect) {
		int result = 0;
		if (mBitmap != null && !mBitmap.isRecycled()) {
			byte[] mBytes = new byte[mBitmap.getWidth() * mBitmap.getHeight() * 4];
			ColorConvertUtil.getBGRADataFromBitmap(mBitmap, mBytes);
			// The stride passed is width*4, matching the 4-byte BGRA buffer filled above; the
			// height stride equals the height.
			result = faceBrightEvaluate(mBytes, BrightEvaluationFormat.BGRA8888, mBitmap.getWidth(), mBitmap
					.getWidth()*4, mBitmap.getHeight(),mBitmap.getHeight(),faceRect);
		}
		return result;
	}

	/**
	 * @param ptr_data 图像数据
	 * @param format 图像格式
	 * @param width 图像宽度
	 * @param height 图像高度
	 * @param faceRect 人脸框,若无，可设定为您想要检测的区域
	 * @return 0到1.0f ,1.0f 表示亮度为理想值155，亮度不在90到220之间时为0
	 */
	public static float faceBrightEvaluate(byte[] ptr_data, BrightEvaluationFormat format, int width, int height,
			Rect faceRect) {
		float result = 0;
		// The width stride is width for YUV data and width*4 for data with 4 bytes per pixel.
		int widthStride = (format == BrightEvaluationFormat.YUV || format == BrightEvaluationFormat.Gray_YUV) ? width : width * 4;
		int brightness = faceBrightEvaluate(ptr_data,format,width,widthStride,height,height,faceRect);
		//亮度在90到220之间时按与理想亮度155的差值转化为0到1.0f
		if (brightness <= 220 && brightness >= 90) {
			// A brightness of 155 gives 1.0, and 90 or 220 give 0. For example, 122 gives 1 -
			// 33/65, about 0.49.
			result = 1f - (Math.abs(155 - brightness) / (float) 65);
		} else {
			result = 0;
		}
		return result;
	}

	/**
	 * @param ptr_data 图像数据
	 * @param format 图像格式
	 * @param width 图像宽度
	 * @param width_stride 图像宽度步长
	 * @param height 图像高度
	 * @param height_stride 图像高度步长
	 * @param faceRect 人脸框,若无，可设定为您想要检测的区域
	 * @return 面部亮度评估值
	 */
	public static int faceBrightEvaluate(byte[] ptr_data, BrightEvaluationFormat format, int width,
										 int width_stride, int height, int height_stride,Rect faceRect) {
		// A scale of 0.9 shrinks the face box by 5% on each side before measuring. For a 200-wide
		// box, left moves in by 10 and right by 10.
		Rect rect = getScaleRect(faceRect, 0.9f, 0.9f, width,height);
		int result = FaceLibrary.faceBrightEvaluate(ptr_data, format.getValue(), width,width_stride, height, height_stride, rect
				.left, rect.top, rect.width(), rect.height());
		return result;
	}

	/**
	 * @param image_format 图像格式
	 * @param width 图像宽度
	 * @param width_stride 图像宽度步长
	 * @param height 图像高度
	 * @param height_stride 图像高度步长
	 * @param rect_x 区域顶点x坐标
	 * @param rect_y 区域顶点y坐标
	 * @param rect_w 区域的宽度
	 * @param rect_h 区域的高度
	 * @return 面部亮度评估值
	 */
	public static int faceBrightEvaluate(byte[] ptr_data, int image_format, int width,
			int width_stride, int height, int height_stride,int rect_x, int rect_y,
			int rect_w, int rect_h) {
		int result = FaceLibrary.faceBrightEvaluate(ptr_data, image_format, width,
				width_stride, height, height_stride,rect_x, rect_y, rect_w, rect_h);
		return result;
	}

	private static Rect getScaleRect(Rect rect, float scaleX, float scaleY, int imgW, int imgH) {
		Rect result = new Rect();
		// (scaleX - 1) is negative when scaling down, so left moves right and right moves left. A
		// scale above 1 would grow the box instead.
		int left = (int) (rect.left - rect.width() * (scaleX - 1) / 2);
		int right = (int) (rect.right + rect.width() * (scaleX - 1) / 2);
		int bottom = (int) (rect.bottom + rect.height() * (scaleY - 1) / 2);
		int top = (int) (rect.top - rect.height() * (scaleY - 1) / 2);
		// Only left and top are clamped at 0, and only right and bottom at the image size. A box
		// lying wholly outside the image is not corrected here.
		left = (left <= 0 ? 0 : left);
		right = (right <= imgW ? right : imgW);
		bottom = (bottom <= imgH ? bottom : imgH);
		top = (top <= 0 ? 0 : top);
		result.left = left;
		result.right = right;
		result.bottom = bottom;
		result.top = top;
		return result;
	}

}
