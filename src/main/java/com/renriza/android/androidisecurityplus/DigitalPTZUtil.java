/*
 * Holds two separate pan and zoom mechanisms. Static fields keep a normalized pan and zoom;
 * transctPTZ and checkBound turn them into the corners of a window inside the unit square, and
 * getPTZcmdValue turns them into pixel pan, tilt and zoom values. The instance part drives an
 * ImageView through a Matrix. setScalable must run first, getPrevDistance seeds each pinch before
 * transctScale, and transctMove pans by drag. Both end in cutting, which pulls the image edges
 * back to the screen.
 */
package com.renriza.android.androidisecurityplus;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.renriza.util.MyStaticObject;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class DigitalPTZUtil {

	private static final int FLING_TO_LEFT = 1;
	private static final int FLING_TO_RIGHT = 2;
	private static final int FLING_TO_TOP = 3;
	private static final int FLING_TO_DOWN = 4;
	//影像的移動值
	public static float moveX = 0;
	public static float moveXFix = 0;
	public static float moveY = 0;
	public static float moveYFix = 0;

	//影像zoom值
	public static float zoomFloat = 1.0f;
	/**
	 * Set in setScalable: the minimum is the base fit-to-height scale, and the maximum is eight
	 * times that.
	 */
	private float mMinScale;
	private float mMaxScale;
	
	public static boolean isDigitalPTZ=false;

	/**影像四角座標  格式如下：{x,y, x+w,y, x,y+h, x+w,y+h}*/
	public float[] coordVertices = new float[8];
	public float[] getCoordVertices() {return coordVertices;}
	public void setCoordVertices(float[] coordVert) {coordVertices = coordVert;}
	
	public static float getOffset(){

		// At zoom 1 the margin comes from MyStaticObject. Otherwise it is (1-1/zoom)/2, so zoom 2
		// gives 0.25 and a window from 0.25 to 0.75.
		float offset = 0.5f;
		if(DigitalPTZUtil.zoomFloat == 1.0f){
			offset = MyStaticObject.getOffset();
		}else{
			offset = (1-1/zoomFloat)/2;
		}
		
		return offset;
	}
	
	public static float getDigitalMoveSize(int fling, int screenSize){

		float moveSize = 0f;
		// The drag's fraction of the screen, shrunk by zoom: 200 pixels on a 1000-pixel screen at
		// zoom 2 gives 0.2/2 = 0.1.
		float rate = (float)fling/(float)screenSize;

		//移動位置要依zoom值做調整
		moveSize = rate/zoomFloat;
		return moveSize;
	}
	
	public static Map<String, Integer> getPTZcmdValue(int videoH, int videoW){
		
		int COMMAND_PAN=0;
		int COMMAND_TILT_UP=0;
		int COMMAND_ZOOM=0;
		
		// Corrected offsets are scaled to video pixels, e.g. (0.1+0)×640 = 64. Zoom is rounded, so
		// 2.5 becomes 3. Height comes before width in the parameters.
		COMMAND_PAN = Math.round((moveX + moveXFix)*videoW);
		COMMAND_TILT_UP = Math.round((moveY + moveYFix)*videoH);
		COMMAND_ZOOM = Math.round((zoomFloat));
		
		//回傳PTZ值
		Map<String, Integer> rtnMap = new HashMap<String, Integer>();
		rtnMap.put("P", COMMAND_PAN);
		rtnMap.put("T", -COMMAND_TILT_UP);
		rtnMap.put("Z", COMMAND_ZOOM);
		
		return rtnMap;
	}
	
	public static void resetPTZ(){
		// Clears only the static pan and zoom. coordVertices and the matrix keep their values.
		moveX=0f;
		moveXFix=0f;
		moveY=0f;
		moveYFix=0f;
		zoomFloat=1.0f;
	}
	
	//獲得移動距離-----------------------------------------------------------
	public static float getMoveSize() {
		float rtnPTZspeed = 0.012f;

		//依zoom調整移動距離
		int zoomRateInd = MyStaticObject.getZoomRateIndex();
		// The 0.012 default is always replaced. The index from MyStaticObject picks a step that
		// shrinks as the index grows, and it must lie in 0 to 7.
		float[] zoomMoveSize = {0.03f,0.015f,0.01f,0.007f,0.006f,0.005f,0.004f,0.003f};
		
		rtnPTZspeed = zoomMoveSize[zoomRateInd];

		return rtnPTZspeed;
	}


	//結合Zoom與Move做影像的座標調整
	//offset 影像與外框的間隙
	public void transctPTZ(float offset){

		//--	initial setting
		coordVertices[0] = offset;  coordVertices[1] = 1-offset;
		// With offset 0.25 every x and y starts in 0.25 to 0.75. Pairs 0-1 and 2-3 share the high
		// y, and pairs 4-5 and 6-7 share the low y.
		coordVertices[2] = 1-offset;  coordVertices[3] = 1-offset;
		coordVertices[4] = offset;  	 coordVertices[5] = offset;
		coordVertices[6] = 1-offset;  coordVertices[7] = offset;
		//--

		//調整到移動位置
		/*x0 x2 x4 x6*/
		coordVertices[0] +=moveX;
		// Only moveX and moveY shift the window here; the Fix values are not added.
		coordVertices[2] +=moveX;
		coordVertices[4] +=moveX;
		coordVertices[6] +=moveX;
		/*y1 y3 y5 y7*/
		coordVertices[1] +=moveY;
		coordVertices[3] +=moveY;
		coordVertices[5] +=moveY;
		coordVertices[7] +=moveY;

		//超出偵測---------------------------------------
		checkBound();
	}

	//範圍控制 上下限--------------------------------------
	public void checkBound(){

		/*x0 x2 x4 x6*/
		if(coordVertices[0]<0 ) {
			// Left edge below 0: the left x values are pinned to 0 and the right ones shift by the
			// same overshoot, so the width is kept. For example x0 = -0.1 and x6 = 0.4 become 0
			// and 0.5, with moveXFix = 0.1.
			float outOfBound = 0-coordVertices[0];
			coordVertices[0] = 0;   coordVertices[4] = 0;
			coordVertices[2] += outOfBound;  coordVertices[6] += outOfBound;

			//一次沒移動完則將邊界超出再調整回來
			moveXFix = outOfBound;
		}

		//------------------------------------
		if(coordVertices[6]>1) {
			// outOfBound is negative here, so x6 = 1.2 gives -0.2 and the left side moves left by
			// 0.2. When no edge overflows, the Fix values keep what they held.
			float outOfBound = 1-coordVertices[6];
			coordVertices[2] = 1; coordVertices[6] = 1;  
			coordVertices[0] += outOfBound; coordVertices[4] += outOfBound;

			//一次沒移動完則將邊界超出再調整回來
			moveXFix = outOfBound; 
		}

		//------------------------------------
		/*y1 y3 y5 y7*/
		if(coordVertices[1]>1) {
			float outOfBound = 1-coordVertices[1];
			coordVertices[1] = 1; coordVertices[3] = 1;    
			coordVertices[5] += outOfBound; coordVertices[7] += outOfBound;

			//一次沒移動完則將邊界超出再調整回來
			moveYFix = outOfBound; 
		}

		//------------------------------------
		if(coordVertices[7]<0) {
			float outOfBound = 0-coordVertices[7];
			coordVertices[5] = 0; coordVertices[7] = 0;  
			coordVertices[1] += outOfBound; coordVertices[3] += outOfBound;

			//一次沒移動完則將邊界超出再調整回來
			moveYFix = outOfBound; 
		}
	}	
	
	// * * * * * * * * * * * * * * * * * * * * * * * * 
	public DigitalPTZUtil(){ }

	private ImageView m_imgView;

	private float       bmW, bmH;      //        圖型原始的寬度、高度
	private int         mScreenW;      //        螢幕的寬度
	private int         mScreenH;      //        螢幕的高度

	/**
	 * Base scale that fits the bitmap height to the screen height. reset returns to it.
	 */
	float           mScale;
	private Matrix      mMatrix = new Matrix();
	private float[]     mMatrixValues = new float[9];

	private float   mPrevDistance;  // 用來計算縮放值

	public void setScalable(ImageView mView, Bitmap m_image, int h, int w) {

		// Runs only while bmH is 0, so later calls are ignored once a bitmap of nonzero height has
		// been taken. A 1080-pixel screen height and a 720-pixel bitmap height give a base of 1.5
		// and a maximum of 12.
		if(bmH==0) {
			m_imgView = mView;                           // 圖型滿版 確保原始比例下 把圖片一次顯示出來
			mScreenH = h;
			mScreenW = w;
			                                 //    取得原型圖片的寬度、高度

			bmW = m_image.getWidth();
			bmH = m_image.getHeight();

			mScale = mScreenH / bmH;                     // 基礎縮放比例
			mMinScale = mScale;
			mMaxScale = mMinScale * 8;

			mMatrix.setScale(mScale, mScale);  //要先處理mMatrix再去set給m_imgView
			if(m_imgView!=null) {
				m_imgView.setScaleType(ImageView.ScaleType.MATRIX);
				m_imgView.setImageMatrix(mMatrix);
			}
		}
	}

	protected float getValue(Matrix matrix, int whichValue) {        // Matrix 矩陣值得取得 有9個index
		// Android's Matrix keeps scale x at index 0, translate x at 2 and translate y at 5, which
		// the getters below read.
		matrix.getValues(mMatrixValues);
		return mMatrixValues[ whichValue ];
	}

	//--------------像素值計算-----------------------
	private float distance(float x0, float x1, float y0, float y1) {       // 測量俩点之间的距离

		float x = x0 - x1;
		float y = y0 - y1;

		return (float) Math.sqrt( x * x + y * y );
	}

	//-----------1----縮放
	public void zoomTo(float scale, int x, int y) {

		// At or below the minimum, the matrix is rebuilt at the base scale with no translation;
		// e.g. 1.6×0.9 = 1.44 against a minimum of 1.5. At or above the maximum, nothing changes.
		if ( getScale() * scale <= mMinScale ) {                   // 縮放不能小於基礎比例

			scale = mMinScale;

			mMatrix = new Matrix();

			mMatrix.postScale(scale, scale);

			if(m_imgView!=null)
				m_imgView.setImageMatrix(mMatrix);
		} else if ( getScale() * scale >= mMaxScale ) {              // 縮放不能超過限制

		} else {
			// Scales about the origin and recentres, e.g. width 1000 at 1.1 shifts by -50. It then
			// shifts by the focus point's offset from the centre, which is zero when called from
			// transctScale.
			mMatrix.postScale(scale, scale);                         // 縮放 x,y以倍數遞增
			mMatrix.postTranslate(-(mScreenW * scale - mScreenW) / 2,
					-(mScreenH * scale - mScreenH) / 2);            // 把0點拉出到圖層外面   水平、垂直置中
			mMatrix.postTranslate( (-(x - mScreenW / 2) * scale), 0 ); 
			mMatrix.postTranslate( 0, (-(y - mScreenH / 2) * scale) ); 

			if(m_imgView!=null)
				m_imgView.setImageMatrix(mMatrix);
		}
	}

	//-----------2-----切割
	public void cutting() {

		// Keeps translate x between -(width - mScreenW) and 0, and likewise for y. A
		// 2000-pixel-wide image on a 1000-pixel screen with a translate of -1200 is moved back by
		// 200.
		int width = (int) ( bmW * getScale() );
		int height = (int) ( bmH * getScale() );

		if(getTranslateX() < -( width - mScreenW ) )                // 中心點x左邊切割
			mMatrix.postTranslate( -( getTranslateX() + width - mScreenW ), 0);  // 中心點自動再拉回來

		if(getTranslateX() > 0)                                     // 中心點x右邊切割
			mMatrix.postTranslate( -getTranslateX(), 0);

		if( getTranslateY() < -( height - mScreenH ) )                // 中心點y上邊切割
			mMatrix.postTranslate(0,  -( getTranslateY() + height - mScreenH ));

		if(getTranslateY() > 0)    // 中心點y下邊切割
			mMatrix.postTranslate( 0, -getTranslateY() );

		if(m_imgView!=null)
			m_imgView.setImageMatrix(mMatrix);
	}	


	public void reset() {                                                // 回復初始狀態
		mMatrix.setScale( mScale, mScale );
		if(m_imgView!=null)
			m_imgView.setImageMatrix(mMatrix);
	}

	//------------事件分派-----------------(relay method process)
	//------------0.-----------------------  
	public void getPrevDistance(MotionEvent ev) {                        // 取得初始値 雙指 (每次)
		if ( ev.getPointerCount() >= 2 )
			mPrevDistance = distance( ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1) );

	}

	//------------1.-----------------------    
	public void transctScale(MotionEvent ev) {                           // 控制縮放值 雙指 (ACTION_MOVE)
		try {
			// The change in finger distance over the screen diagonal, plus 1, squared: 50 pixels
			// on a 1000-pixel diagonal gives 1.05² ≈ 1.1025. An IllegalArgumentException is
			// printed and the step is skipped.
			float distance = distance( ev.getX(0), ev.getX(1), ev.getY(0), ev.getY(1) );
			float scale =  ( distance - mPrevDistance ) / dispDistance(); /* 縮放值最大為1 */
			mPrevDistance = distance;
			scale += 1;
			scale = scale * scale;
			zoomTo(scale, mScreenW / 2, mScreenH / 2);                   
			cutting();
		} catch (IllegalArgumentException er) {
			er.printStackTrace();
		}
	}

	//-------------2.---------------------------    
	private int absFilingX;
	private int absFilingY;

	private HashSet<Integer> aspect = new HashSet<Integer>();

	public void transctMove(int startX, int startY, int tempX, int tempY) {

		//x y 距離差值 加快feeling
		absFilingX = Math.abs(startX-tempX);
		absFilingY = Math.abs(startY-tempY);

		aspect.clear();
		if( startX-tempX > 5 )  aspect.add(FLING_TO_LEFT);
		if( startX-tempX < -5 ) aspect.add(FLING_TO_RIGHT);
		if( startY-tempY > 5 )  aspect.add(FLING_TO_TOP);
		if( startY-tempY < -5 ) aspect.add(FLING_TO_DOWN);

		// Each axis moves by the full finger offset only past a 5-pixel dead zone. Start 100 and
		// current 80 shifts the image by -20, while a difference of 3 moves nothing.
		if( startX-tempX > 5 ) {
			mMatrix.postTranslate(-absFilingX, 0);           // Move. Relative to the translation
			cutting();
		}else if( startX-tempX < -5 ) {
			mMatrix.postTranslate(absFilingX, 0);
			cutting();
		}

		if( startY-tempY > 5 ) {
			mMatrix.postTranslate(0, -absFilingY);           // Move. Relative to the translation 
			cutting();
		}else if( startY-tempY < -5 ) {
			mMatrix.postTranslate(0, absFilingY);
			cutting();
		}

	}

	public float getTranslateX() {

		return getValue(mMatrix, 2);                                 //取得Matrix第2 index
	}

	protected float getTranslateY() { 
		return getValue(mMatrix, 5); 
	}     
	protected float getScale() { 
		return getValue(mMatrix, 0); 
	}   
	protected float getScaleRatio() { 
		return getScale() / mMinScale; 
	}  
	private float dispDistance() { 
		return (float) Math.sqrt( mScreenW * mScreenW + mScreenH * mScreenH );
	} 
}
