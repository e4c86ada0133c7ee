package top.cydatec.android.client.utils

import android.content.Context
import android.graphics.Bitmap
import android.renderscript.Allocation
import android.renderscript.Element
import android.renderscript.RenderScript
import android.renderscript.ScriptIntrinsicBlur
import top.cydatec.android.client.R

class ImageUtils {
  companion object {
    /**
     * 高斯模糊Bitmap
     * @param context App Context
     * @param bitmap 模糊的Bitmap
     */
    fun blurBitmap(
      context: Context,
      bitmap: Bitmap
    ): Bitmap {
      // let's create the ScaleBitmap version that is 5% as big as the original bitmap.
      val smallBitmap = resizeBitmap(bitmap, 0.05f)
      
      // RenderScript is a component in the Android SDK that allows you to
      // process a lot of information at the same time and it especially helps us with image processing.
      val rs = RenderScript.create(context)
      
      // map the Bitmap to an Input Allocation that has the same size as it.
      val inputAllocation = Allocation.createFromBitmap(rs, smallBitmap)
      
      // Also create an Output Allocation of the same type.
      val outputAllocation = Allocation.createTyped(rs, inputAllocation.type)
      
      // create the ScriptIntrinsicBlur intrinsic on the rs context and set the blur radius to 25.0.
      // remember that the maximum radius is 25.0f.
      val scriptIntrinsicBlur =
        ScriptIntrinsicBlur.create(rs, Element.U8_4(rs))
      // 4-byte pixels such as ARGB_8888 are expected by the U8_4 element.
      scriptIntrinsicBlur.setRadius(25.0f)
      
      // Set the Input Allocation of the ScriptIntrinsicBlur, then run it into the output Allocation.
      scriptIntrinsicBlur.setInput(inputAllocation)
      scriptIntrinsicBlur.forEach(outputAllocation)
      
      // copy the blurred result back into the small Bitmap.
      outputAllocation.copyTo(smallBitmap)
      
      // release the native resources held by the RenderScript objects.
      scriptIntrinsicBlur.destroy()
      inputAllocation.destroy()
      outputAllocation.destroy()
      rs.destroy()
      
      // scale the blurred result up 20 times, back to the original size.
      return resizeBitmap(smallBitmap, 20f)
    }
    
    /**
     * resize Bitmap size
     * @param bitmap input bitmap
     * @param scale how much size (default 0.25)
     */
    fun resizeBitmap(
      bitmap: Bitmap,
      scale: Float = 0.25f
    ): Bitmap {
      // Both sides need at least 1/scale px; smaller sides truncate to 0, which createScaledBitmap
      // rejects.
      val x = bitmap.width
      val y = bitmap.height
      val newX = (x * scale).toInt()
      val newY = (y * scale).toInt()
      
      return Bitmap.createScaledBitmap(bitmap, newX, newY, true)
    }
    
    fun getDrawableIdByName(
      context: Context,
      name: String,
      fallbackResId: Int = R.drawable.gamepad_default
    ): Int {
      if (name.isBlank()) return fallbackResId
      val trimmedName = name.trim()
      // "pad.png" becomes "pad"; a name without a dot is kept whole.
      val pure = trimmedName.substringBeforeLast(".")
      
      val id = context.resources.getIdentifier(
        pure,
        "drawable",
        context.packageName
      )
      // getIdentifier returns 0 when no drawable has that name.
      return if (id == 0) {
        fallbackResId
      } else {
        id
      }
    }
  }
}
