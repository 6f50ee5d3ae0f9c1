/*
 * Turns a captured photo into a film-style picture. applyFilter first caps the bitmap's resolution
 * using heap checks and preferences. It then runs one color stage chosen by the filter theme: a
 * warm matrix, a RenderScript 3D LUT or a brightness matrix, optionally split into shifted
 * channels. The result is drawn onto a fresh ARGB canvas, and AppPreferences decides which
 * overlays, light-leak textures and digit-glyph date stamp follow. filterToJpeg wraps this to
 * return JPEG bytes. A shared static Random picks textures, rotations, blend modes and alphas, so
 * repeated calls on the same input can differ, while decodeScaled, decodeWithEffect and
 * applyJniTransform decode JPEG bytes and rotate or mirror them through a native holder.
 */
package com.solnedex.gudakpro.main;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsic3DLUT;
import android.renderscript.Type;
import android.util.Log;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.solnedex.gudakpro.R;
import com.solnedex.gudakpro.media.MediaUtils;
import com.solnedex.gudakpro.media.ColorUtils;
import com.jni.bitmap_operations.JniBitmapHolder;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Random;

/**
 * Every member is static; the Random and the resource tables below are the only shared state.
 */
public class FilterHelper {


    /**
     * One generator serves every random pick in the class, so all callers draw from the same
     * sequence.
     */
    private static Random random=new Random();

    /**
     * Pools for drawRandomLightLeak; each random* picker takes a uniform index into its own array,
     * so adding or removing a drawable changes the odds with no other edit.
     */
    static Integer [] colorDodgeFilters={
            R.drawable.colordodge0,
            R.drawable.colordodge1,
            R.drawable.colordodge2,
            R.drawable.colordodge3,
            R.drawable.colordodge4,
            R.drawable.colordodge5,
            R.drawable.colordodge6,
            R.drawable.colordodge7,
            R.drawable.colordodge8,
    };

    static Integer [] overlayFilters={
            R.drawable.overlay0,
            R.drawable.overlay1,
            R.drawable.overlay2,
            R.drawable.overlay3,
            R.drawable.overlay4,
            R.drawable.overlay5,
            R.drawable.overlay6,
    };


    /**
     * Pool for drawLightLeak, which applyFilter uses for every theme id other than 0.
     */
    static Integer [] hujiLightLeakFilters={
            R.drawable.kuji0,
            R.drawable.kuji1,
            R.drawable.kuji2,
            R.drawable.kuji3,
            R.drawable.kuji4,
            R.drawable.kuji5,
            R.drawable.kuji6,
            R.drawable.kuji7,
            R.drawable.kuji8,
            R.drawable.kuji9,
            R.drawable.kuji10,
            R.drawable.kuji11,
            R.drawable.kuji12,
            R.drawable.kuji13,
            R.drawable.kuji14,
            R.drawable.kuji15,
            R.drawable.kuji16,
            R.drawable.kuji17,
            R.drawable.kuji18,
            R.drawable.kuji19,
            R.drawable.kuji20,
            R.drawable.kuji21,
            R.drawable.kuji22,
            R.drawable.kuji23,
            R.drawable.kuji24,
            R.drawable.kuji25,
            R.drawable.kuji26,
            R.drawable.kuji27,
            R.drawable.kuji28,
            R.drawable.kuji29,
            R.drawable.kuji30,
            R.drawable.kuji31,
            R.drawable.kuji32,
            R.drawable.kuji33,
            R.drawable.kuji34,
            R.drawable.kuji35,
            R.drawable.kuji36,
            R.drawable.kuji37,
            R.drawable.kuji38,
            R.drawable.kuji39,
            R.drawable.kuji40,
            R.drawable.kuji41,
            R.drawable.kuji42,
            R.drawable.kuji43,
            R.drawable.kuji44,
            R.drawable.kuji45,
            R.drawable.kuji46,
            R.drawable.kuji47,
            R.drawable.kuji48,
            R.drawable.kuji49,
            R.drawable.kuji50,
            R.drawable.kuji51,
            R.drawable.kuji52,
            R.drawable.kuji53,
            R.drawable.kuji54,
            R.drawable.kuji55,
            R.drawable.kuji56,
            R.drawable.kuji57,
            R.drawable.kuji58,
            R.drawable.kuji59,
            R.drawable.kuji60,
            R.drawable.kuji61,
            R.drawable.kuji62,
            R.drawable.kuji63,
    };




    /**
     * Drawn by branch 3 of drawRandomLightLeak with SCREEN blending; lomoLightFilters below feeds
     * branch 2.
     */
    static Integer [] lomoFilters={
            R.drawable.lomo7,
            R.drawable.lomo5,
            R.drawable.lomo4,
            R.drawable.lomo11,
            R.drawable.lomo2,
            R.drawable.lomo3,
            R.drawable.lomo6,
            R.drawable.lomo1,
            R.drawable.lomo13,
            R.drawable.lomo9,
            R.drawable.lomo10,
            R.drawable.lomo28,
            R.drawable.lomo26,
            R.drawable.lomo19,
            R.drawable.lomo30,
            R.drawable.lomo25,
            R.drawable.lomo0,
            R.drawable.lomo29,
            R.drawable.lomo35,
    };

    static Integer [] lomoLightFilters={
            R.drawable.lomo33,
            R.drawable.lomo21,
            R.drawable.lomo20,
            R.drawable.lomo34,
            R.drawable.lomo32,
            R.drawable.lomo24,
            R.drawable.lomo31,
            R.drawable.lomo15,
            R.drawable.lomo17,
            R.drawable.lomo16,
            R.drawable.lomo14,
    };

    /**
     * Indexed directly by drawColorOverlay's tintIndex, which never draws index 0; applyFilter
     * passes 3, so reordering entries changes the theme 0 tint.
     */
    static Integer [] tintFilters={
            R.drawable.blue_filter,
            R.drawable.blue_filter,
            R.drawable.purple_filter,
            R.drawable.green_filter,
            R.drawable.orange_filter,
            R.drawable.red_filter,
            R.drawable.yellow_filter,

    };

    /**
     * Twelve glyphs in the row order digitResource returns: digits 0 to 9 at their own index, the
     * apostrophe at 10 and the space at 11; hujiDigits must keep the same order.
     */
    static Integer [] gudakDigits={
            R.drawable.kudak_digit_0,
            R.drawable.kudak_digit_1,
            R.drawable.kudak_digit_2,
            R.drawable.kudak_digit_3,
            R.drawable.kudak_digit_4,
            R.drawable.kudak_digit_5,
            R.drawable.kudak_digit_6,
            R.drawable.kudak_digit_7,
            R.drawable.kudak_digit_8,
            R.drawable.kudak_digit_9,
            R.drawable.kudak_digit_apostrof,
            R.drawable.kudak_digit_space

    };

    static Integer [] hujiDigits={
            R.drawable.kuji_digit_0,
            R.drawable.kuji_digit_1,
            R.drawable.kuji_digit_2,
            R.drawable.kuji_digit_3,
            R.drawable.kuji_digit_4,
            R.drawable.kuji_digit_5,
            R.drawable.kuji_digit_6,
            R.drawable.kuji_digit_7,
            R.drawable.kuji_digit_8,
            R.drawable.kuji_digit_9,
            R.drawable.kuji_digit_apostrof,
            R.drawable.kuji_digit_space

    };



    /**
     * Maps one character of the date string to a glyph drawable; any character other than a digit
     * or apostrophe, such as a space, falls through to row 11.
     */
    public static int digitResource(String c, Integer filterThemeId) {
        int row;


        if (c.equals("0")) {
            row = 0;
        } else if (c.equals("1")) {
            row = 1;
        } else if (c.equals("2")) {
            row = 2;
        } else if (c.equals("3")) {
            row = 3;
        } else if (c.equals("4")) {
            row = 4;
        } else if (c.equals("5")) {
            row = 5;
        } else if (c.equals("6")) {
            row = 6;
        } else if (c.equals("7")) {
            row = 7;
        } else if (c.equals("8")) {
            row = 8;
        } else if (c.equals("9")) {
            row = 9;
        } else if (c.equals("'")) {
            row = 10;
        } else {
            row = 11;
        }

        // Only theme 0 uses the first glyph set; every other id, including 2, gets hujiDigits.
        if (filterThemeId==0){
            return gudakDigits[row];
        }
        else {
            return hujiDigits[row];
        }
    }




    /**
     * nextInt(length) yields 0 to length-1, so the index is always in range; with nine entries
     * each texture has a 1 in 9 chance.
     */
    public static int randomColorDodgeFilter(){

        int rand= random.nextInt(colorDodgeFilters.length);
        Log.i("Filter Helper","Gudak ColorDodge Filter "+rand);
        return colorDodgeFilters[rand];
    }


    public static int randomOverlayFilter(){

        int rand= random.nextInt(overlayFilters.length);
        Log.i("Filter Helper","Gudak Overlay Filter "+rand);
        return overlayFilters[rand];
    }




    public static int randomLomoLightFilter(){

        int rand= random.nextInt(lomoLightFilters.length);
        Log.i("Filter Helper","Gudak Lomo Filter "+rand);
        return lomoLightFilters[rand];
    }

    public static int randomLomoFilter(){

        int rand= random.nextInt(lomoFilters.length);
        Log.i("Filter Helper","Gudak Lomo Filter "+rand);
        return lomoFilters[rand];
    }




    public static int randomHujiLightLeak(){


        int rand= random.nextInt(hujiLightLeakFilters.length);
        Log.i("Filter Helper","Huji LightLeak Filter "+rand);

        return hujiLightLeakFilters[rand];
    }

    /**
     * Fixed at 1, so drawLightLeak ends up with paint alpha 255.
     */
    public static float lightLeakAlpha(){



        float alpha=1f;

        Log.i("Filter Helper","LightLeak Huji Alpha "+alpha);

        return alpha;
    }



    /**
     * nextInt(4) is 0 to 3, giving 0, 90, 180 or 270 degrees with equal odds.
     */
    public static int randomRotation(){

        int degrees=random.nextInt(4)*90;
        Log.i("Filter Helper","Filter rotation "+degrees);
        return degrees;

    }


    /**
     * Measures how much of the heap limit is not yet claimed by the runtime, not what is free
     * inside it; e.g. max 512 MB with 450 MB claimed gives about 12 percent, which returns true.
     */
    public static boolean isLowMemory(){
        long maxMemoryB = Runtime.getRuntime().maxMemory();


        float freeMemPerc = (1-  (float)Runtime.getRuntime().totalMemory()/(float)maxMemoryB)*100;

        if (freeMemPerc <=15){
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * True when more than 200,000,000 bytes remain between the heap limit and what the runtime has
     * claimed; applyFilter uses this to allow the 4000 px cap instead of 2000.
     */
    public static boolean hasFreeMemory(){

        long maxMemoryB = Runtime.getRuntime().maxMemory();
        long allocatedMemoryB = Runtime.getRuntime().totalMemory();

        if ((maxMemoryB -allocatedMemoryB)> 2*100000000){
            return true;
        }
        else
        {
            return false;
        }
    }




    /**
     * Shrinks so the longer side equals maxImageSize, keeping the aspect ratio, and leaves images
     * already within the limit untouched; e.g. 4000x3000 with 1440 gives ratio 0.36 and a
     * 1440x1080 result.
     */
    static public Bitmap scaleDown(Bitmap image, float maxImageSize) {
        int width = image.getWidth();
		int height = image.getHeight();
        float ratio;

        if (width > maxImageSize || height > maxImageSize){
        if (height > width){
            ratio=(float)  maxImageSize/ (float)  height;
        }
        else
        {
            ratio=(float)  maxImageSize/ (float)  width;
        }


            Log.i("Filter Helper", "LowResScaleFactor " + ratio);
            int newWidth = (int) (width * ratio);
            int newHeight = (int) (height * ratio);
            Log.i("Filter Helper", "Scaled width:" + newWidth + " heigh: " + newHeight);


            Bitmap newbitmap = Bitmap.createScaledBitmap(image, newWidth, newHeight, true);
            // The input is recycled only when a new bitmap came back, so callers must switch to
            // the returned bitmap and never reuse the one they passed.
            if (newbitmap != image) image.recycle();
            image = newbitmap;
        }

        return image;
    }






    /**
     * Runs the full filter, then encodes at JPEG quality 90; the filtered bitmap is recycled here,
     * so only the byte array leaves this method.
     */
    static  public byte[] filterToJpeg(Context context, Bitmap bitmap, Date date){


        byte[] data;

        bitmap  = applyFilter(context, bitmap, date);
        ByteArrayOutputStream bos= new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90 , bos);
        bitmap.recycle();
        Runtime.getRuntime().gc();
        data = bos.toByteArray();
        Log.i("Filter Helper", "Filter Complete");
        Log.i("Filter Helper", " ");
        Log.i("Filter Helper", "-------------------------------- ");
        Log.i("Filter Helper", " ");
        Log.i("Filter Helper", " ");
        return data;
    }


     /**
      * Consumes the input bitmap: it is recycled on every path, inside scaleDown, after the LUT or
      * at the end, and the result is always a new bitmap of the possibly scaled size.
      */
     static public Bitmap applyFilter(Context context, Bitmap bitmap, Date date){




        Runtime.getRuntime().gc();
        int originalWidth=bitmap.getWidth();
        int originalHeight=bitmap.getHeight();

         // With high resolution on, a tight heap caps the long side at 2000 px, otherwise at 4000
         // px; with it off the cap is 1440 px.
         if (AppPreferences.getUseHighResolution()){

             if(!hasFreeMemory()) {
                 bitmap = scaleDown(bitmap, 2000f);
             }
             else {

                 if (Math.max(originalWidth, originalHeight)> 4000){
                     bitmap = scaleDown(bitmap, 4000f);
                 }
             }
         }
         else
         {
             bitmap = scaleDown(bitmap, 1440f);
         }



        int width=bitmap.getWidth();
        int height=bitmap.getHeight();

        Log.d("Filter Helper","Width " +width+" Height "+height);


        Boolean isPortrait=false;

        if (height > width){
            isPortrait=true;
        }


        Boolean isSmall=false;

        if (Math.max(width, height) <=3000){

            isSmall=true;
        }


        // Theme 2 is the tint theme: it gets only the warm matrix and skips the 3D effect and
        // light leaks further down.
        Boolean isTint=false;


        if (AppPreferences.getFilterThemeId()==2){

            isTint=true;
        }



        Log.d("Filter Helper","is Portrait "+ isPortrait);
        Log.d("Filter Helper","is Small "+ isSmall);

        // All later drawing targets this canvas, which starts transparent; the LIGHTEN passes of
        // drawChromaticAberration rely on that empty start.
        Bitmap converted = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(converted);

        Runtime.getRuntime().gc();



        List<ColorMatrix> colorModifiers = new ArrayList<>();

        // The else below binds to the next if, so exactly one color stage runs: warm matrix for
        // theme 2, LUT for theme 1, brightness matrix for any other id.
        if (isTint){

            colorModifiers.add( new ColorMatrix(FilterMatrices.warmMatrix));
        }
        else


        //LUT effect
        if (AppPreferences.getFilterThemeId()==1){
            // Full strength (1f) makes applyLut load the LUT drawable as is; the LUT output
            // replaces bitmap and the pre-LUT copy is freed at once.
            Bitmap LutBitmap = applyLut(context,bitmap,R.drawable.small_kuji_lut,1f);
            bitmap.recycle();

             bitmap = LutBitmap;
        }
        else
        {
            // The brightness lift comes from the scaled source image, so bright photos get a
            // larger adjustment (see measureBrightness).
            colorModifiers.add(FilterMatrices.brightnessMatrix(measureBrightness(bitmap), 255));
        }



        // The 3D split draws the source three times and is skipped for the tint theme or when
        // under 15 percent of the heap limit is unclaimed.
        if (AppPreferences.get3dEffectEnabled() && !isTint && !FilterHelper.isLowMemory()) {
            Log.i("Filter Helper","Matrix Chromatic Aberration Shader Start");
            drawChromaticAberration(context, bitmap, canvas, 20, colorModifiers);
        }
        else {


            // Without the split, all modifiers are folded in list order into one matrix and drawn
            // in a single pass; an empty list leaves an identity matrix and the image unchanged.
            ColorMatrix finalMatrix = new ColorMatrix();



            for (ColorMatrix colorMatrix : colorModifiers) {
                finalMatrix.postConcat(colorMatrix);
            }

            ColorMatrixColorFilter filter = new ColorMatrixColorFilter(finalMatrix);

            Paint paint = new Paint();
            paint.setColorFilter(filter);
            canvas.drawBitmap(bitmap, 0, 0, paint);

        }

        // The source is no longer needed once drawn onto converted, so it is freed before the
        // overlay and leak textures are decoded.
        bitmap.recycle();
        Runtime.getRuntime().gc();

        // Theme 0 gets tintFilters[3] blended at level 0.3, which is paint alpha 38.
        if (AppPreferences.getFilterThemeId()==0){
            drawColorOverlay(canvas,3, 0.3f, context);
        }

        // Theme 0 draws a random mix of textures and modes; other themes draw one light-leak
        // texture with SCREEN.
        if (AppPreferences.getLightLeakEnabled() && !isTint) {
            if (AppPreferences.getFilterThemeId()==0){
                drawRandomLightLeak(context, canvas);
            }
            else {
                drawLightLeak(context, canvas);
            }
        }




        // The stamp is drawn last so no overlay or leak covers it.
        if (AppPreferences.isTimeStampActive()){

            drawDate(context, date, canvas);
        }


        return converted;
    }







    /**
     * Expects at least three space-separated fields in yy, month, day order, as drawDate's
     * formatters produce. It rebuilds them per the preferred format and marks the year with an
     * apostrophe. An unknown format returns the input with no apostrophe.
     */
    static private String reorderDate(String string){

        String[] parts = string.split("\\s+");

        String y = parts[0]; // yy
        String m = parts[1]; // month
        String d = parts[2]; // day



        if (AppPreferences.getDateStampFormat().equals("yy MM dd")){

            string = "\'"+ y + " " + m + " " + d;
        }
        else if (AppPreferences.getDateStampFormat().equals("MM dd yy")) {

            string =  m + " " + d + " \'" + y;
        }
        else if (AppPreferences.getDateStampFormat().equals("dd MM yy")) {

            string =  d + " " + m + " \'" + y;
        }



        return string;


    }







    /**
     * Applies colorModifiers in list order and the channel mask last, so brightness or warmth is
     * computed on full color before two channels are zeroed; with no modifiers only the mask
     * applies.
     */
    private static ColorMatrixColorFilter buildColorFilter(List<ColorMatrix> colorModifiers, float[] channel) {

        ColorMatrix channelMatrix = new ColorMatrix();
        channelMatrix.set(channel);


        ColorMatrixColorFilter colorFilter;

        if (colorModifiers.size()==0){

            colorFilter = new ColorMatrixColorFilter(channelMatrix);
        }
        else {
            ColorMatrix finalMatrix = new ColorMatrix();


            for (ColorMatrix colorMatrix : colorModifiers) {
                finalMatrix.postConcat(colorMatrix);
            }
            finalMatrix.postConcat(channelMatrix);

            colorFilter = new ColorMatrixColorFilter(finalMatrix);

        }




        return colorFilter;
    }





    /**
     * 4x5 ColorMatrix rows for R, G, B and A; each mask keeps one color channel and alpha and sets
     * the other two to zero.
     */
    public final static float[] redChannel = {
            1, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 1, 0};


    public final static float[] greenChannel = {
            0, 0, 0, 0, 0,
            0, 1, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 0, 1, 0};


    public final static float[] blueChannel = {
            0, 0, 0, 0, 0,
            0, 0, 0, 0, 0,
            0, 0, 1, 0, 0,
            0, 0, 0, 1, 0};



    /**
     * LIGHTEN keeps the per-channel maximum of source and destination, so three single-channel
     * passes over a transparent canvas merge back into one full-color image.
     */
    private static Paint lightenPaint() {

        PorterDuffXfermode lightenMode = new PorterDuffXfermode(android.graphics.PorterDuff.Mode.LIGHTEN);


        Paint paint = new Paint();
        paint.setXfermode(lightenMode);


        paint.setAlpha(255);



        return paint;

    }







    /**
     * Formats the given date, optionally replaced by a preferred year, reorders it and hands the
     * string to drawDigits at full canvas size.
     */
    private static void drawDate(Context context, Date date, Canvas canvas) {


        // "yy M d" drops leading zeros in month and day; "yy MM dd" keeps two digits each.
        SimpleDateFormat formatter = new SimpleDateFormat("yy M d");

        if (AppPreferences.getDateShowLeadingZero()){

            formatter = new SimpleDateFormat("yy MM dd");
        }


        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        Integer customYear=AppPreferences.getDateStampYear();


        // A stored year of 0 means no override; any other value replaces only the year and keeps
        // the month and day.
        if (customYear!=0){

            calendar.set(Calendar.YEAR, customYear);
        }

        String stringDate = reorderDate(formatter.format(calendar.getTime()));
        drawDigits(stringDate, context, canvas, canvas.getWidth(), canvas.getHeight(), AppPreferences.getDateStampAtBottom(), AppPreferences.getFilterThemeId());


    }





    /**
     * Draws one glyph per character, right to left, ending 12 percent in from the right edge with
     * the baseline 11 percent above the bottom. Glyphs are scaled to a height of 3.5 percent of
     * the reference side, and each width keeps the glyph's own aspect ratio.
     */
    private static void drawDigits(String string, Context context, Canvas canvas,  float width,  float height, Boolean stampAtBottom, Integer filterThemeId){


        char[] characters = string.toCharArray();

        int digitsCount = characters.length;

        Boolean isPortrait=false;

        if (height > width){
            isPortrait=true;
        }

        // Anchor point for the last character; each glyph is placed to the left of the previous
        // one.
        float startX = (float) (width - 0.12f* width);
        float startY = (float) (height - 0.11f* height);

        Paint alphaPaint = new Paint();
        PorterDuffXfermode screenMode = new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SCREEN);

        // Theme 0 draws glyphs at alpha 220 with normal blending; other themes use full alpha with
        // SCREEN, so dark glyph pixels leave the photo showing through.
        alphaPaint.setAlpha(220);

        if (filterThemeId!=0){
            alphaPaint.setAlpha(255);
            alphaPaint.setXfermode(screenMode);
        }


        // Landscape images, and portrait ones when the stamp is set to the bottom, use the upright
        // layout; a portrait stamp not at the bottom goes into the rotated layout.
        if (!isPortrait || stampAtBottom){
            for (int i=digitsCount-1; i >=0; i--){
                Bitmap digit = BitmapFactory.decodeResource(context.getResources(), digitResource(String.valueOf(characters[i]), filterThemeId));
                float letterWidth= digit.getWidth();
                float letterHeight= digit.getHeight();
                // Here the height follows the canvas width; e.g. a 1440 px wide image gives glyphs
                // 50.4 px tall.
                float letterHeightScaled=width *0.035f;
                float letterWidthScaled=(letterWidth/letterHeight)*letterHeightScaled;
                startX=startX-letterWidthScaled;
                canvas.drawBitmap(digit, null, new RectF(startX, startY-letterHeightScaled, startX+letterWidthScaled, startY), alphaPaint);
                digit.recycle();
            }

        }
        else
        {

            // After the 90 degree turn, rotated x runs down the image and rotated y points left.
            // The negative y puts the glyphs near the left edge, 11 percent of the width in.
            // Characters stack upward from 88 percent of the height, so the string reads top to
            // bottom.
            float startLandX = (float) (height - 0.12f* height);
            float startLandY = (float) -(width*0.11f);

            canvas.save();

            // Rotating about the origin is why the y coordinates are negative; the save/restore
            // pair keeps this turn from touching later drawing.
            canvas.rotate(90, 0, 0);


            for (int i=characters.length-1; i >=0; i--){
                Bitmap digit = BitmapFactory.decodeResource(context.getResources(), digitResource(String.valueOf(characters[i]), filterThemeId));
                float letterWidth= digit.getWidth();
                float letterHeight= digit.getHeight();
                float letterHeightScaled=height *0.035f;
                float letterWidthScaled=(letterWidth/letterHeight)*letterHeightScaled;
                startLandX=startLandX-letterWidthScaled;

                canvas.drawBitmap(digit, null, new RectF(startLandX, startLandY-letterHeightScaled, startLandX+letterWidthScaled, startLandY), alphaPaint);
                digit.recycle();
            }



            canvas.restore();

        }

    }








    /**
     * Logs the skipped stage and sends a custom Answers event with the filter name and the
     * runtime's free memory.
     */
    private static void logLowMemory(String filterName) {
        Log.i("Filter Helper", "Abort"+filterName+" Due to low memory");

        Answers.getInstance().logCustom( new CustomEvent("Abort Filter Low Memory")
                .putCustomAttribute("Filter", filterName)
                .putCustomAttribute("Free Memory", Runtime.getRuntime().freeMemory())
        );
    }






    /**
     * Draws the source three times, once per color channel, each stretched by a different amount
     * and blended with LIGHTEN, so the channels drift apart toward the right and bottom edges.
     * colorModifiers are applied before each channel mask.
     */
    public static void drawChromaticAberration(Context context, Bitmap bitmap, Canvas canvas, Integer effect3dPower, List<ColorMatrix> colorModifiers){

        Log.i("Filter Helper","effect3dPower " + effect3dPower);

        int width=bitmap.getWidth();
        int height =bitmap.getHeight();






        // With effect3dPower 20 the red offsets are 0. On a 1440x1080 image, green moves 5 px in x
        // and 2 px in y, and blue moves 14 px in x and 5 px in y; y uses half the x factor via the
        // /40.
        Integer moveRedX = - (int) ((width * 0.0f*effect3dPower/20));
        Integer moveGreeX =  (int) ((width * 0.004f*effect3dPower/20));
        Integer moveBlueX =  (int) ((width * 0.010f*effect3dPower/20));
        Integer moveRedY = - (int) ((height * 0.0f*effect3dPower/40));
        Integer moveGreenY =  (int) ((height * 0.004f*effect3dPower/40));
        Integer moveBlueY =   (int) ((height * 0.010f*effect3dPower/40));






        Paint redPaint = lightenPaint();
        redPaint.setColorFilter(buildColorFilter(colorModifiers,redChannel));

        // Each rectangle starts half the offset left and up and ends a full offset past the far
        // edge, so a channel is enlarged by 1.5 times its offset; the halving is integer division,
        // e.g. 5/2 is 2.
        canvas.drawBitmap(bitmap, null, new RectF( -moveRedX/2 , -moveRedY/2, width+moveRedX, height+moveRedY ), redPaint);

        Paint greenPaint = lightenPaint();
        greenPaint.setColorFilter(buildColorFilter(colorModifiers,greenChannel));
        canvas.drawBitmap(bitmap, null, new RectF( -moveGreeX/2, -moveGreenY/2, width+moveGreeX, height+moveGreenY ), greenPaint);

        Paint bluePaint = lightenPaint();
        bluePaint.setColorFilter(buildColorFilter(colorModifiers,blueChannel));
        canvas.drawBitmap(bitmap, null, new RectF( -moveBlueX/2, -moveBlueY/2, width + moveBlueX, height + moveBlueY ), bluePaint);




    }





    /**
     * Does nothing when tintIndex is 0 or less; otherwise stretches tintFilters[tintIndex] over
     * the whole canvas with OVERLAY at alpha 255 * level / 2.
     */
    public static void drawColorOverlay(Canvas canvas, Integer tintIndex, Float level, Context context) {


        if (tintIndex > 0){


            Paint tintPaint = new Paint();
            PorterDuffXfermode overlayMode = new PorterDuffXfermode(android.graphics.PorterDuff.Mode.OVERLAY);


            tintPaint.setXfermode(overlayMode);

            Log.i("Filter Helper","Color filter "+tintIndex);
            // Level 0.3 gives 255 * 0.15 = 38.25, truncated to 38.
            int colorAlpha = (int) (255*(0.5f*level));


            tintPaint.setAlpha(colorAlpha);

            Bitmap bitmapTint= BitmapFactory.decodeResource(context.getResources(), tintFilters[tintIndex]);
            canvas.drawBitmap(bitmapTint, null, new RectF(0, 0, canvas.getWidth(), canvas.getHeight()), tintPaint);
        }


    }





    /**
     * Reduces a 400x400 copy to one grayscale integer and maps it to an adjustment from 0 to 40;
     * the copy is freed before returning and the input is left intact.
     */
    public static float measureBrightness(Bitmap imageToAnalize){


        // The fixed 400x400 size ignores the aspect ratio, which keeps the measuring cost the same
        // for any input size.
        Bitmap smallBitmap = Bitmap.createScaledBitmap(imageToAnalize, 400, 400, true);
        ColorUtils.Grayscale grayscaleFilter = ColorUtils.createGrayscale(3);
        Integer rawGrayScale= grayscaleFilter.convertBitmap(smallBitmap);
        Log.d("Filter Helper", "Brightness: " + rawGrayScale);
        smallBitmap.recycle();


        float lightness = 0.0f;

        // Values up to 70 give no lift; e.g. 150 gives (150-70)*0.3 = 24, and 250 gives 54, which
        // the clamp below cuts to 40.
        if (rawGrayScale > 70){
            lightness = (rawGrayScale-70)*0.3f;
        }

        if (lightness>40){
            lightness=40f;
        }

        Log.d("Filter Helper", "Brightness: Level Adjustment " + lightness);

        return lightness;
    }


    /**
     * Skipped when low on memory, because decoding another full texture could exhaust the heap;
     * otherwise one random leak texture, turned by a random multiple of 90 degrees, is stretched
     * over the canvas with SCREEN.
     */
    private static void drawLightLeak(Context context, Canvas canvas) {


        if (isLowMemory()){
            logLowMemory("Lightleak");
        }
        else {

            Integer width = canvas.getWidth();
            Integer height = canvas.getHeight();

            // A 90 or 270 degree turn swaps the texture's sides, but the fill rectangle below
            // stretches it to the canvas either way.
            Bitmap light = rotateRandom(BitmapFactory.decodeResource(context.getResources(), FilterHelper.randomHujiLightLeak()));


            Paint lightLeakPaint = new Paint();

            lightLeakPaint.setAlpha((int) (FilterHelper.lightLeakAlpha() * 255));
            PorterDuffXfermode screenMode = new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SCREEN);

            lightLeakPaint.setXfermode(screenMode);


            canvas.drawBitmap(light, null, new RectF(0, 0, width, height), lightLeakPaint);

            light.recycle();
        }

    }

    /**
     * Draws at most one texture. Its pool, blend mode and alpha range depend on a random branch,
     * and it is skipped when low on memory, like drawLightLeak.
     */
    private static void drawRandomLightLeak(Context context, Canvas canvas) {



        if (isLowMemory()){
            logLowMemory("Lightleak");
        }
        else {

            Integer width = canvas.getWidth();
            Integer height = canvas.getHeight();


            PorterDuffXfermode darkenMode = new PorterDuffXfermode(android.graphics.PorterDuff.Mode.DARKEN);
            PorterDuffXfermode overlayMode = new PorterDuffXfermode(android.graphics.PorterDuff.Mode.OVERLAY);

            PorterDuffXfermode screenMode = new PorterDuffXfermode(android.graphics.PorterDuff.Mode.SCREEN);


            // Each of the branches 0 to 3 is taken with a 1 in 4 chance.
            int rand = random.nextInt(4);

            if (rand == 0) {

                Bitmap light = rotateRandom(BitmapFactory.decodeResource(context.getResources(), randomColorDodgeFilter()));
                Paint paint = new Paint();

                // nextFloat is in [0, 1), so alpha lies in [0.1, 0.3) and the paint alpha in 25 to
                // 76.
                float rawAlpha = random.nextFloat() * 0.2f + 0.1f;
                paint.setAlpha((int) (rawAlpha * 255));

                paint.setXfermode(overlayMode);

                canvas.drawBitmap(light, null, new RectF(0, 0, width, height), paint);

                light.recycle();
                Log.i("Filter Helper", "Gudak (0)Color Dodge Alpha: " + rawAlpha);


            } else

            if (rand == 1) {

                Bitmap light = rotateRandom(BitmapFactory.decodeResource(context.getResources(), randomOverlayFilter()));
                Paint paint = new Paint();

                float rawAlpha = random.nextFloat() * 0.4f + 0.2f;
                paint.setAlpha((int) (rawAlpha * 255));

                paint.setXfermode(overlayMode);

                canvas.drawBitmap(light, null, new RectF(0, 0, width, height), paint);

                light.recycle();
                Log.i("Filter Helper", "Gudak (1)Overlay Alpha: " + rawAlpha);


            } else

            if (rand == 2) {

                Bitmap light = rotateRandom(BitmapFactory.decodeResource(context.getResources(), randomLomoLightFilter()));
                Paint paint = new Paint();

                float rawAlpha ;

                // Half the time this darkens at alpha 0.2 to 0.6; otherwise it screens at a faint
                // 0.05 to 0.1, which is paint alpha 12 to 25.
                if (random.nextInt(2) == 0) {
                    paint.setXfermode(darkenMode);
                    rawAlpha = random.nextFloat() * 0.4f + 0.2f;
                    Log.i("Filter Helper", "Gudak (2)Lomo Lihght Alpha: " + rawAlpha + "Darken Belding");
                } else {
                    paint.setXfermode(screenMode);
                    rawAlpha = random.nextFloat() * 0.05f + 0.05f;
                    Log.i("Filter Helper", "Gudak (2)Lomo Lihght Alpha: " + rawAlpha + " Screen Blending");

                }
                paint.setAlpha((int) (rawAlpha * 255));


                canvas.drawBitmap(light, null, new RectF(0, 0, width, height), paint);

                light.recycle();


            } else if (rand == 3) {
                Bitmap light = rotateRandom(BitmapFactory.decodeResource(context.getResources(), randomLomoFilter()));
                Paint paint = new Paint();

                // The strongest branch: alpha 0.4 to 1.0, so paint alpha 102 to 254.
                float rawAlpha = random.nextFloat() * 0.6f + 0.4f;
                paint.setAlpha((int) (rawAlpha * 255));

                paint.setXfermode(screenMode);

                canvas.drawBitmap(light, null, new RectF(0, 0, width, height), paint);

                light.recycle();

                Log.i("Filter Helper", "Gudak (3)Lomo Dark Alpha: " + rawAlpha);

            } else {
                Log.i("Filter Helper", "Gudak (4)No Filter");
            }
        }

    }


    /**
     * Decodes the JPEG and scales it to a fixed 400x300, whatever its aspect; the result is then
     * turned or mirrored as requested.
     */
    public static Bitmap decodeScaled(byte[] jpegBytes, int rotation, boolean isMirroringEnabled, int width, int height) {
        Bitmap tinny = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);
        Bitmap newbitmap = Bitmap.createScaledBitmap(tinny, 400, 300, true);
        // Freed only when scaling produced a new bitmap, so the returned one is never recycled.
        if (newbitmap != tinny) tinny.recycle();


        // The native pass is skipped when neither rotation nor mirroring is needed, which saves a
        // full copy.
        if ((rotation !=0 || isMirroringEnabled ) ){

            newbitmap = applyJniTransform(rotation, newbitmap, isMirroringEnabled);
        }
        return  newbitmap;
    }

    /**
     * Same as decodeScaled but at the decoded full size, so the whole image's memory is needed
     * twice around the native pass.
     */
    public static Bitmap decodeWithEffect(byte[] jpegBytes, int rotation, boolean isMirroringEnabled) {
        Bitmap bitmapPostEffect = BitmapFactory.decodeByteArray(jpegBytes, 0, jpegBytes.length);

        if ((rotation !=0 || isMirroringEnabled) ){

            bitmapPostEffect = applyJniTransform(rotation, bitmapPostEffect, isMirroringEnabled);
        }



        return bitmapPostEffect;
    }




    /**
     * Returns a new bitmap and recycles the input unless the same bitmap object came back.
     */
    public  static Bitmap rotateRandom(Bitmap bitmap){

        Log.d("Filter Helper","Rotate filter Start");

        Matrix matrix = new Matrix();
        Integer r = FilterHelper.randomRotation();
        // 0 degrees leaves the matrix as identity.
        if(r%360!=0) {
            matrix.postRotate(r);
        }



        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // With an identity matrix Bitmap.createBitmap can return the source itself, and this check
        // keeps that bitmap from being recycled before it is returned.
        if (bitmap != rotated) bitmap.recycle();



        Log.d("Filter Helper","Rotate filter Stop");

        return rotated;
    }

    /**
     * The input bitmap is recycled here, so callers must use only the returned bitmap; the memory
     * log lines bracket each stage.
     */
    public static Bitmap applyJniTransform(int rotation, Bitmap bitmap, boolean mirror){
        Log.d("Filter Helper","Used memory: "+ MediaUtils.getUsedMemory());

        JniBitmapHolder jniBitmapHolder = new JniBitmapHolder();
        jniBitmapHolder.storeBitmap(bitmap);
        // Freeing the Java copy right after it is handed to the holder keeps two full copies from
        // living on the heap during the transform.
        bitmap.recycle();


        Log.d("Filter Helper","Used memory: "+ MediaUtils.getUsedMemory());

        // Multiples of 90 pick a transform, a negative one as its positive counterpart (-90 as
        // 270); other values do no rotation.
        switch((rotation%360+360)%360){
            case 90:
                jniBitmapHolder.rotateBitmapCw90();

                break;
            case 180:
                jniBitmapHolder.rotateBitmap180();
                break;

            case 270:
                jniBitmapHolder.rotateBitmapCcw90();
                break;
        }

        // Mirroring runs after the rotation, so the flip is across the vertical axis of the
        // rotated image.
        if (mirror){
            jniBitmapHolder.flipBitmapHorizontal();
        }

        Log.d("Filter Helper","Used memory: "+ MediaUtils.getUsedMemory());
        Bitmap rotated =jniBitmapHolder.getBitmapAndFree();
        Log.d("Filter Helper","Used memory: "+ MediaUtils.getUsedMemory());

         return rotated;
    }








    /**
     * Maps every pixel of src through a 3D color table built from a strip image and returns a new
     * ARGB bitmap. src is left intact, and all RenderScript objects are destroyed before
     * returning.
     */
    public static Bitmap applyLut(Context context, Bitmap src, Integer cubeResId, float percent) {
        RenderScript renderScript = RenderScript.create(context);
        ScriptIntrinsic3DLUT script = ScriptIntrinsic3DLUT.create(renderScript, Element.U8_4(renderScript));

        Bitmap dest = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);

        Allocation aIn = Allocation.createFromBitmap(renderScript, src);         // USED as input
        Allocation aOut = Allocation.createFromBitmap(renderScript, dest);       // USED as output


        Bitmap cube;
        // 0 selects the neutral table, 1 the given table, and anything between is a blend made by
        // blendLut.
        if (percent == 0) {
            cube = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_neutral_lut);
        } else if (percent == 1) {
            cube = BitmapFactory.decodeResource(context.getResources(), cubeResId);
        } else {
            cube = blendLut(context, cubeResId, percent);
        }

        int w = cube.getWidth();
        int h = cube.getHeight();
        // The strip must be h pixels tall and made of h-wide square tiles, so w/h is the cube
        // edge; e.g. a 1024x32 strip gives dim 32.
        int dim = w / h;

        int[] pixels = new int[w * h];
        int[] final_pixels = new int[w * h];

        cube.getPixels(pixels, 0,w, 0, 0, w, h);

        // reorder the LUT strip image into the 3D cube layout
        int dest_pos = 0;
        int z_offset = h;
        for (int j = 0; j < dim; j++) {
            for( int k = 0; k < dim; k++) {
                // Element (x=i, y=k, z=j) takes the pixel at column j + i*h, row k: i picks the
                // tile, k the row and j the column inside it. With dim 32, j=1, k=2, i=3 reads
                // strip index 2145 (row 2, column 97) into slot 1091.
                int src_pos = j + (k * w );
                for (int i = 0; i < dim; i++) {
                    final_pixels[dest_pos++]=pixels[src_pos];
                    src_pos += z_offset;
                }
            }
        }


        // The strip is no longer needed once its pixels are copied into the int array.
        cube.recycle();

        Type.Builder tb = new Type.Builder(renderScript, Element.U8_4(renderScript));
        tb.setX(dim).setY(dim).setZ(dim);
        Allocation cubeAllocation = Allocation.createTyped(renderScript, tb.create());
        // The reordered array is copied as is, so its length must equal dim cubed, which holds
        // when w equals dim times h.
        cubeAllocation.copyFromUnchecked(final_pixels);

        script.setLUT(cubeAllocation);
        script.forEach(aIn, aOut);

        aOut.copyTo(dest);

        // Destroying the script, allocations and context frees native memory that garbage
        // collection would otherwise hold until later.
        script.destroy();
        cubeAllocation.destroy();
        aIn.destroy();
        aOut.destroy();
        renderScript.destroy();

        return dest;
    }

    /**
     * Builds a table that mixes the neutral table with the given one at weight percent, sized to
     * the given table so applyLut derives the same cube edge.
     */
    public static Bitmap blendLut(Context context, Integer filter, float percent) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reading bounds only gets the size without decoding pixels, so the table drawable is
        // decoded just once, below.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(context.getResources(), filter, options);
        int width = options.outWidth;
        int height = options.outHeight;

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Bitmap neutral = BitmapFactory.decodeResource(context.getResources(), R.drawable.small_neutral_lut);
        canvas.drawBitmap(neutral, null, new RectF(0, 0, width, height), null);
        neutral.recycle();

        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // The given table is drawn over the neutral one at this alpha; e.g. 0.5 gives 127, about
        // an even mix.
        paint.setAlpha((int) (255 * percent));
        Bitmap overlay = BitmapFactory.decodeResource(context.getResources(), filter);
        canvas.drawBitmap(overlay, null, new RectF(0, 0, width, height), paint);
        overlay.recycle();

        return bitmap;
    }





}
