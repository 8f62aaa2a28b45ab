/*
 * Draws an on-screen gamepad of one joystick and rectangular buttons and turns a View's touch
 * events into key and free-touch callbacks. CATPad keeps the controls in a list, with a map from
 * key ID to list index; draw paints them and setTouchEvent assigns each touch pointer to the first
 * free control it hits. While a control holds a pointer, later MOVE and UP events for that pointer
 * go to it; the joystick's position becomes four direction flags through raiseJoypadEvent,
 * firePressed and fireReleased. Each control stores a landscape and a portrait centre and chooses
 * one from the Configuration whenever it is read. Touches that no control takes go to the touch
 * callbacks.
 */
package jp.dorrevex.escape.catcafe;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 仮想ゲームパッドを作成するクラス.
 * 
 * Viewクラスを介して、ゲームパッドのUIを描画と、
 * タッチイベントを管理します。
 *
 */
public class CATPad {

	/** キーID定数：元となる入力機能はないのでやや特殊扱い。イベント処理は任意。 */
	public static final int KEY_JOYSTICK = -1;
	/** キーID定数：Enter */
	public static final int KEY_ENTER = -2;
	/** キーID定数：機能キー0 */
	public static final int KEY_FUNC0 = -3;
	/** キーID定数：機能キー1 */
	public static final int KEY_FUNC1 = -4;
	/** キーID定数：機能キー2 */
	public static final int KEY_FUNC2 = -5;
	/** キーID定数：機能キー3 */
	public static final int KEY_FUNC3 = -6;

	/** キーID定数：元となる入力機能はないのでやや特殊扱い。イベント処理のKEY_JOYSTICKとは別の地点で処理されます。 */
	public static final int KEY_UP = -7;
	/** キーID定数：元となる入力機能はないのでやや特殊扱い。イベント処理のKEY_JOYSTICKとは別の地点で処理されます。 */
	public static final int KEY_DOWN = -8;
	/** キーID定数：元となる入力機能はないのでやや特殊扱い。イベント処理のKEY_JOYSTICKとは別の地点で処理されます。 */
	public static final int KEY_LEFT = -9;
	/** キーID定数：元となる入力機能はないのでやや特殊扱い。イベント処理のKEY_JOYSTICKとは別の地点で処理されます。 */
	public static final int KEY_RIGHT = -10;

	/** 保持しているボタン */
	private ArrayList<Button> buttons;
	/** ボタンの配列インデックスと、独自定義のキーIDを紐づける */
	private HashMap<Integer, Integer> buttonIndexs;
	/** タッチイベントを受け取る際に使うリスナ */
	private ArrayList<CATPadListener> listeners;
	/** 対象のView（配置計算に使用） */
	private View view;
	/** Configuration取得のためにContextが欲しい */
	private Context context;

	/** 初期化処理 */
	private void create() {
		this.buttonIndexs = new HashMap<Integer, Integer>();
		this.buttons = new ArrayList<Button>();
		this.listeners = new ArrayList<CATPadListener>();
		this.view = null;
		this.context = null;
	}

	/**
	 * コンストラクタ
	 * 
	 * @param view 対象のView
	 */
	public CATPad(View view) {
		// create replaces every field with empty lists and nulls, so it has to run before view and
		// context are stored; calling it afterwards would throw away the view just passed in.
		create();
		this.view = view;
		// The Context is kept only so that each Button can read the Configuration from it when it
		// is constructed; buttons created after dispose would fail here because context is null.
		this.context = view.getContext();
	}

	/**
	 * 描画処理。ViewのonDraw内で使ってください。
	 * 
	 * @param canvas 描画処理に使用するCanvas
	 */
	public void draw(Canvas canvas) {
		// Controls are drawn in creation order, so a control created later paints over one created
		// earlier where they overlap; createODJoypad creates the joystick first, so it lies
		// underneath.
		for (int i = 0; i < this.buttons.size(); i++) {
			this.buttons.get(i).draw(canvas);
		}
	}

	/**
	 * ODジャンルのジョイパッドを作成します。縦向き・横向きそれぞれの配置を設定します。
	 * 
	 * @param joypadBase ジョイパッドのベース画像※OD_Joypad_Base.png想定
	 * @param joypadFront ジョイパッドのレバー画像※OD_Joypad_Front.png想定
	 * @param enterBase キーEnterのベース画像※OD_Enter_Base.png想定
	 * @param enterHit キーEnterの押下時画像※OD_Enter_Hit.png想定
	 * @param funcBase キーFuncのベース画像※OD_Func_Base.png想定
	 * @param funcHit キーFuncの押下時画像※OD_Func_Hit.png想定
	 */
	public void createODJoypad(Bitmap joypadBase, Bitmap joypadFront, Bitmap enterBase, Bitmap enterHit, Bitmap funcBase, Bitmap funcHit) {
		// 縦向き時の配置
		int w = Math.min(this.view.getWidth(), this.view.getHeight());
		int h = Math.max(this.view.getWidth(), this.view.getHeight());

		// The portrait layout always takes the short side as width and the long side as height, so
		// it does not depend on the current orientation. For a 1080x1920 view, w=1080, h=1920 and
		// cutW=270. Because getWidth and getHeight are still 0 before layout, the view must
		// already be sized when this is called.
		int cutW = w / 4;

		int joyvx = cutW;
		// With h=1920 the stick centre is (270, 1760): one quarter of the width in from the left
		// and 160 px above the bottom edge.
		int joyvy = h - 140 - 20;

		int[][] btv = new int[5][2];
		// The -64 and +64 cancel out, so Enter sits at (cutW*3, h-84); for 1080x1920 that is (810,
		// 1836). The four function keys form a 2x2 grid at the centres of the third and fourth
		// quarters: (675,1647), (945,1647), (675,1717), (945,1717).
		btv[0][0] = cutW * 3 - 64 + 64;
		btv[0][1] = h - 148 + 64;

		btv[1][0] = cutW * 2 + (cutW >> 1);
		btv[1][1] = h - 148 - 160 + 35;
		btv[2][0] = cutW * 3 + (cutW >> 1);
		btv[2][1] = h - 148 - 160 + 35;
		btv[3][0] = cutW * 2 + (cutW >> 1);
		btv[3][1] = h - 148 - 90 + 35;
		btv[4][0] = cutW * 3 + (cutW >> 1);
		btv[4][1] = h - 148 - 90 + 35;

		// 横向き時の配置
		w = Math.max(this.view.getWidth(), this.view.getHeight());
		h = Math.min(this.view.getWidth(), this.view.getHeight());

		cutW = w / 4;
		// In landscape the long side is the width. For a 1920x1080 view cutH=270, which puts the
		// stick at (270, 810), Enter at (1826, 810), FUNC0/FUNC2 at (270,135)/(270,225) on the
		// left and FUNC1/FUNC3 at (1826,135)/(1826,225) on the right.
		int cutH = h / 4;

		int joyhx = cutH;
		int joyhy = h - cutH;
		int[][] bth = new int[5][2];
		bth[0][0] = w - 30 - 128 + 64;
		bth[0][1] = h - cutH - 64 + 64;
		bth[1][0] = cutH;
		bth[1][1] = 0 + (cutH >> 1);
		bth[2][0] = w - 30 - 64;
		bth[2][1] = 0 + (cutH >> 1);
		bth[3][0] = cutH;
		bth[3][1] = 0 + (cutH >> 1) + 90;
		bth[4][0] = w - 30 - 64;
		bth[4][1] = 0 + (cutH >> 1) + 90;

		// The joystick is created first, so it gets index 0 and is hit-tested before the buttons.
		// Its alpha of 127 draws it about half transparent. All four function keys share the same
		// base and pressed bitmaps.
		this.createJoypad(joypadBase, 127, joypadFront, 127, joyvx, joyvy, joyhx, joyhy);
		this.createButton(KEY_ENTER, enterBase, enterHit, btv[0][0], btv[0][1], bth[0][0], bth[0][1]);
		this.createButton(KEY_FUNC0, funcBase, funcHit, btv[1][0], btv[1][1], bth[1][0], bth[1][1]);
		this.createButton(KEY_FUNC1, funcBase, funcHit, btv[2][0], btv[2][1], bth[2][0], bth[2][1]);
		this.createButton(KEY_FUNC2, funcBase, funcHit, btv[3][0], btv[3][1], bth[3][0], bth[3][1]);
		this.createButton(KEY_FUNC3, funcBase, funcHit, btv[4][0], btv[4][1], bth[4][0], bth[4][1]);
	}

	/**
	 * ジョイパッドを作成します。
	 * 
	 * @param baseImg ジョイパッドのベース画像
	 * @param baseAlpha ジョイパッドのベース画像の透過度
	 * @param stickImg ジョイパッドのレバー画像
	 * @param stickAlpha ジョイパッドのレバー画像の透過度
	 * @param vx 縦向き時の中央点X軸
	 * @param vy 縦向き時の中央点Y軸
	 * @param hx 横向き時の中央点X軸
	 * @param hy 横向き時の中央点Y軸
	 */
	public void createJoypad(Bitmap baseImg, int baseAlpha, Bitmap stickImg, int stickAlpha, int vx, int vy, int hx, int hy) {
		Button bt;
		bt = new JoyStick(baseImg, baseAlpha, stickImg, stickAlpha, this.context);
		bt.setLocation(hx, hy, vx, vy);
		// The index stored is the list size before the add, which is the position the new control
		// takes. Registering the same ID again makes the ID point to the newer control; the older
		// one stays in the list and is still drawn and hit-tested.
		this.buttonIndexs.put(KEY_JOYSTICK, this.buttons.size());
		this.buttons.add(bt);
	}

	/**
	 * ボタンを作成します。
	 * 
	 * @param id このボタンに対して定義するキーID
	 * @param baseImg ボタンのベース画像
	 * @param hitImg ボタンの押下時画像
	 * @param vx 縦向き時の中央点X軸
	 * @param vy 縦向き時の中央点Y軸
	 * @param hx 横向き時の中央点X軸
	 * @param hy 横向き時の中央点Y軸
	 */
	public void createButton(int id, Bitmap baseImg, Bitmap hitImg, int vx, int vy, int hx, int hy) {
		Button bt;
		// The ActionButton constructor sets a rectangular hit area equal to the base bitmap's
		// size, with a drag radius of half its larger side.
		bt = new ActionButton(id, baseImg, hitImg, this.context);
		bt.setLocation(hx, hy, vx, vy);
		this.buttonIndexs.put(id, this.buttons.size());
		this.buttons.add(bt);
	}

	/**
	 * 引数のtouchIDが管轄となっているボタンの押下中の場合、trueを返します。
	 * 
	 * @param touchId 判定を取るタッチID
	 * @return 引数のtouchIDが管轄となっているボタンが押下中の場合、true
	 */
	public boolean useTouchEvent(int touchId) {
		// Returns true only when a control that is currently pressed holds this pointer ID. This
		// lets a caller tell whether a pointer belongs to the pad or is a free touch.
		boolean isUse = false;
		for (int i = 0; i < this.buttons.size(); i++) {
			if (this.buttons.get(i).isPress() == true) {
				if (this.buttons.get(i).getHitId() == touchId) {
					isUse = true;
					break;
				}
			}
		}
		return isUse;
	}

	/**
	 * キー押下の情報を返します。
	 * 
	 * 上下左右のキーIDについては、ジョイパッドの押下状態を返します。
	 * 
	 * @param id 情報を取得したいキーID
	 * @return 引数に指定したキーの押下判定
	 */
	public boolean isPressed(int id) {
		// IDs -7 to -10 are the direction keys. They are looked up under KEY_JOYSTICK, so they
		// report false whenever no joystick exists.
		boolean isPress = false;
		// A direction id asks the joystick, so it counts as registered when the joystick is.
		Integer index = this.buttonIndexs.get((id <= KEY_UP && id >= KEY_RIGHT) ? KEY_JOYSTICK : id);
		if (index != null) {
			Integer pIndex = this.buttonIndexs.get(KEY_JOYSTICK);
			// Direction IDs return the joystick's latched direction flags, which only firePressed
			// and fireReleased change, and not the stick's own press state. Every other ID,
			// including KEY_JOYSTICK itself, returns isPress of its registered control; an
			// unregistered ID returns false.
			if ((id == KEY_UP) && (pIndex != null)) {
				JoyStick bt = (JoyStick)this.buttons.get(pIndex);
				isPress = bt.isPressUp();
			}
			else if ((id == KEY_DOWN) && (pIndex != null)) {
				JoyStick bt = (JoyStick)this.buttons.get(pIndex);
				isPress = bt.isPressDown();
			}
			else if ((id == KEY_LEFT) && (pIndex != null)) {
				JoyStick bt = (JoyStick)this.buttons.get(pIndex);
				isPress = bt.isPressLeft();
			}
			else if ((id == KEY_RIGHT) && (pIndex != null)) {
				JoyStick bt = (JoyStick)this.buttons.get(pIndex);
				isPress = bt.isPressRight();
			}
			else {
				isPress = this.buttons.get(index).isPress();
			}
		}
		return isPress;
	}

	/**
	 * 引数に指定したキーIDの利用可否を設定します。
	 * 
	 * @param id 押下・離上を制御するボタン
	 * @param isUse falseの場合、押下・離上処理は実行されず、タッチイベントのみを実行します
	 */
	public void useButton(int id, boolean isUse) {
		// A disabled control is not drawn and its hitTest fails, so new touches pass through it. A
		// pointer that already holds it is still released normally, because UP and MOVE test only
		// isPress and the pointer ID.
		Integer index = this.buttonIndexs.get(id);
		if (index != null) {
			this.buttons.get(index).setUse(isUse);
		}
	}

	/**
	 * 引数に指定したキーIDのボタン画像を設定します。
	 * 
	 * @param id 画像を制御するボタン
	 * @param baseImg ボタンのベース画像
	 * @param hitImg ボタンの押下時画像
	 */
	public void setActionButtonImage(int id, Bitmap baseImg, Bitmap hitImg) {
		// This overload draws both images at full opacity (alpha 255).
		this.setActionButtonImage(id, baseImg, 255, hitImg, 255);
	}

	/**
	 * 引数に指定したキーIDのボタン画像を設定します。
	 * 
	 * @param id 画像を制御するボタン
	 * @param baseImg ボタンのベース画像
	 * @param baseAlpha ボタンのベース画像の透過度
	 * @param hitImg ボタンの押下時画像
	 * @param hitAlpha ボタンの押下時画像の透過度
	 */
	public void setActionButtonImage(int id, Bitmap baseImg, int baseAlpha, Bitmap hitImg, int hitAlpha) {
		Integer index = this.buttonIndexs.get(id);
		if (index != null) {
			// The instanceof check makes this method ignore an ID that names the joystick;
			// setJoyStickImage changes the joystick's images.
			if (this.buttons.get(index) instanceof ActionButton) {
				ActionButton bt = (ActionButton)this.buttons.get(index);
				bt.setImage(baseImg, baseAlpha, hitImg, hitAlpha);
			}
		}
	}

	/**
	 * 引数に指定したキーIDのイメージをリセットし、初期化時のイメージと交換します。
	 * 
	 * @param id イメージをリセットするボタン
	 */
	public void resetButtonImage(int id) {
		// Each control type restores the bitmaps and alphas captured in its constructor; a label
		// set with setFunctionLabel stays in place.
		Integer index = this.buttonIndexs.get(id);
		if (index != null) {
			if (this.buttons.get(index) instanceof ActionButton) {
				ActionButton bt = (ActionButton)this.buttons.get(index);
				bt.resetImage();
			}
			if (this.buttons.get(index) instanceof JoyStick) {
				JoyStick bt = (JoyStick)this.buttons.get(index);
				bt.resetImage();
			}
		}
	}

	/**
	 * ジョイスティックの画像を、設定します。
	 * 
	 * @param baseImg ジョイスティックのベース画像
	 * @param stickImg ジョイスティックのレバー画像
	 */
	public void setJoyStickImage(Bitmap baseImg, Bitmap stickImg) {
		this.setJoyStickImage(baseImg, 255, stickImg, 255);
	}

	/**
	 * ジョイスティックの画像を、設定します。
	 * 
	 * @param baseImg ジョイスティックのベース画像
	 * @param baseAlpha ジョイスティックのベース画像の透過度
	 * @param stickImg ジョイスティックのレバー画像
	 * @param stickAlpha ジョイスティックのレバー画像の透過度
	 */
	public void setJoyStickImage(Bitmap baseImg, int baseAlpha, Bitmap stickImg, int stickAlpha) {
		// All joystick operations look up the control under KEY_JOYSTICK and do nothing when no
		// joystick was created.
		Integer index = this.buttonIndexs.get(KEY_JOYSTICK);
		if (index != null) {
			if (this.buttons.get(index) instanceof JoyStick) {
				JoyStick bt = (JoyStick)this.buttons.get(index);
				bt.setImage(baseImg, baseAlpha, stickImg, stickAlpha);
			}
		}
	}

	/**
	 * ジョイスティック選択時の画像を追加します。
	 * 
	 * @param selectType ジョイスティック選択アイコン
	 * @param img 追加する画像
	 * @param alpha 画像の上に重ねて表示する為の透過度
	 */
	public void setJoyStickSelectImage(int selectType, Bitmap img, int alpha) {
		Integer index = this.buttonIndexs.get(KEY_JOYSTICK);
		if (index != null) {
			if (this.buttons.get(index) instanceof JoyStick) {
				JoyStick bt = (JoyStick)this.buttons.get(index);
				// selectType indexes the joystick's overlay array directly, so it must be one of
				// the JoyStick.SELECT_* values 0 to 8.
				bt.setSelectImage(selectType, img, alpha);
			}
		}
	}

	/**
	 * 指定方向の押下中にも、何も選択していない時の画像を表示するかを設定します。
	 * 
	 * @param selectType ジョイスティック選択アイコン、上下左右または斜め（対応する2方向に設定）
	 * @param isSkip true:押下中も表示する、false：押下中は表示しない
	 */
	public void setJoyStickSelectNoneSkipDirect(int selectType, boolean isSkip) {
		Integer index = this.buttonIndexs.get(KEY_JOYSTICK);
		if (index != null) {
			if (this.buttons.get(index) instanceof JoyStick) {
				JoyStick bt = (JoyStick)this.buttons.get(index);
				// A diagonal select type sets the flag on both of its directions; SELECT_NONE and
				// unknown values change nothing.
				bt.setSelectNoneSkipDirect(selectType, isSkip);
			}
		}
	}

	/**
	 * ジョイスティック選択時に追加した画像をクリアします。
	 * 
	 * ジョイスティック画像は変わりません。
	 */
	public void removeJoyStickSelectImage() {
		Integer index = this.buttonIndexs.get(KEY_JOYSTICK);
		if (index != null) {
			if (this.buttons.get(index) instanceof JoyStick) {
				JoyStick bt = (JoyStick)this.buttons.get(index);
				bt.removeAllSelectImage();
			}
		}
	}

	/**
	 * 引数に指定したキーIDに対して設定されているキーラベルを取得します。
	 * 
	 * @param id ラベルを取得したいキーID
	 * @return 引数に指定したキーIDに対して設定されているキーラベル
	 */
	public String getFunctionLabel(int id) {
		// Unlike the setters, this method does not check that the ID is registered. For an ID that
		// was never created the lookup returns null, and unboxing it throws NullPointerException.
		Button bt = this.buttons.get(this.buttonIndexs.get(id));
		return bt.getLabel();
	}

	/**
	 * 引数に指定したキーIDにラベル文字列を設定します。
	 * 
	 * @param id ラベルを設定したいキーID
	 * @param label 設定するラベル文字列
	 */
	public void setFunctionLabel(int id, String label) {
		// Defaults: no offset from the control's centre, text size 24, and colour 0xFFFFFFFF,
		// which is opaque white in ARGB.
		this.setFunctionLabel(id, label, 0, 0, 24, 0xFFFFFFFF);
	}

	/**
	 * 引数に指定したキーIDにラベル文字列を設定します。
	 * 
	 * @param id ラベルを設定したいキーID
	 * @param label 設定するラベル文字列
	 * @param addX ボタンの中心点から描画するラベルのX軸調整
	 * @param addY ボタンの中心点から描画するラベルのY軸調整
	 * @param size ラベルの描画テキストサイズ
	 * @param color ラベルの描画カラー
	 */
	public void setFunctionLabel(int id, String label, int addX, int addY, int size, int color) {
		Integer index = this.buttonIndexs.get(id);
		if (index != null) {
			this.buttons.get(index).setLabel(label, addX, addY, size, color);
		}
	}

	/**
	 * タッチイベントを受け取り、内部の処理を実行します。
	 * 
	 * @param event Viewのタッチイベントで受け取ったMotionEvent
	 */
	public void setTouchEvent(MotionEvent event) {
		// Masking removes the pointer-index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
		// compare equal to their constants whichever finger caused them.
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// The pointer bits hold the index of the finger whose DOWN or UP this event reports (0 for
		// the other actions); the buttons keep its id.
		int raiseIdx = (event.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		// Controls are matched by pointer ID rather than pointer index, because the index of a
		// finger can change between events while its ID stays the same.
		int raiseID = event.getPointerId(raiseIdx);

		int raiseX = (int)event.getX(raiseIdx);
		int raiseY = (int)event.getY(raiseIdx);

		// The loop runs again when a MOVE decides that a pointer has left its control: the same
		// pointer is then replayed as a DOWN, so it can take another control or become a free
		// touch.
		boolean isRepeat = false;
		int nextAction = 0;
		int nextId = 0;
		int nextX = 0;
		int nextY = 0;

		do {
			isRepeat = false;

			switch (action) {
			// Controls are scanned in list order. Ones already held are skipped so that a second
			// finger cannot take a control that another finger holds, and the first control that
			// is hit takes the pointer.
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				for (int i = 0; i < this.buttons.size(); i++) {
					Button bt = this.buttons.get(i);
					if (bt.isPress() == true) {
						continue;
					}
					if (bt.hitTest(raiseX, raiseY)) {
						bt.setPress(raiseID, raiseX, raiseY);

						// A normal button reports keyPressed and returns, so the same touch does
						// not also produce touchPressed.
						if (bt.getId() != KEY_JOYSTICK) {
							this.firePressed(bt.getId(), raiseX, raiseY, event);
							return;
						}
						else {
							// On DOWN the stick is inside its hit circle, so its real distance
							// stays under 200% and raiseJoypadEvent returns false; the method then
							// returns after the direction keys have been set. A true result would
							// only exit the for loop, and the touch would fall through to
							// touchPressed.
							if (this.raiseJoypadEvent(raiseX, raiseY, event) == false) {
								return;
							}
							else break;
						}
					}
				}
				// Reached only when no control took the pointer. The event's ID is the pointer ID,
				// not a key ID.
				this.fireTouchPressed(raiseID, raiseX, raiseY, event);
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				// Only a pressed control whose stored pointer ID matches the lifted finger is
				// released, so lifting one finger never releases a control held by another.
				for (int i = 0; i < this.buttons.size(); i++) {
					Button bt = this.buttons.get(i);
					if (bt.isPress() == false) {
						continue;
					}
					if (bt.getHitId() == raiseID) {
						// setRelease keeps the lifted pointer's ID and position but clears the
						// pressed flag. isPressed for this key is therefore already false while
						// the listeners handle keyReleased.
						bt.setRelease(raiseID, raiseX, raiseY);

						if (bt.getId() != KEY_JOYSTICK) {
							this.fireReleased(bt.getId(), raiseX, raiseY, event);
							return;
						}
						else {
							// The stick is no longer pressed at this point, so raiseJoypadEvent
							// takes its release-everything branch and reports keyReleased for
							// every direction that was latched.
							if (this.raiseJoypadEvent(raiseX, raiseY, event) == false) {
								return;
							}
							else break;
						}
					}
				}
				// A finger that held no control is reported as a free-touch release.
				this.fireTouchReleased(raiseID, raiseX, raiseY, event);
				break;
			case MotionEvent.ACTION_CANCEL:
				// The system took the gesture back, so every held button and the joystick let go.
				for (int i = 0; i < this.buttons.size(); i++) {
					Button bt = this.buttons.get(i);
					if (bt.isPress() == true) {
						// Each control is released with its own stored pointer ID. Cancel never
						// produces free-touch callbacks, and every held control is released, not
						// just the first one found.
						bt.setRelease(bt.getHitId(), raiseX, raiseY);
						if (bt.getId() != KEY_JOYSTICK) {
							this.fireReleased(bt.getId(), raiseX, raiseY, event);
						}
						else {
							this.raiseJoypadEvent(raiseX, raiseY, event);
						}
					}
				}
				break;
			case MotionEvent.ACTION_MOVE:
				// Every pointer in the event is checked, since MOVE carries all active fingers.
				// Once one pointer asks for a replay, the loop stops so the replay runs before
				// anything else is handled.
				for (int i = 0; i < event.getPointerCount() && isRepeat == false; i++) {
					int id = event.getPointerId(i);
					int x = (int)event.getX(i);
					int y = (int)event.getY(i);
					boolean isButton = false;

					for (int j = 0; j < this.buttons.size(); j++) {
						Button bt = this.buttons.get(j);
						if (bt.isPress() == false) {
							continue;
						}
						if (bt.getHitId() == id) {
							// setPress stores the new position and fitHitLocation then clamps it,
							// so the stick image never leaves the hit circle and a button's hit
							// point stays inside its rectangle.
							bt.setPress(id, x, y);

							if (bt.getId() == KEY_JOYSTICK) {
								// raiseJoypadEvent returns true only after the finger has moved at
								// least twice the hit radius from the centre. In that case it has
								// already released the stick and all directions, and the pointer
								// is replayed as a DOWN.
								if (this.raiseJoypadEvent(x, y, event) == true) {
									isRepeat = true;
									nextAction = MotionEvent.ACTION_DOWN;
									nextId = id;
									nextX = x;
									nextY = y;
								}
							}
							else {
								// The distance is measured from the raw finger position to the
								// button centre, as a percentage of getRadius, which for a
								// rectangle is half its larger side. For a 128x128 button the
								// radius is 64, so the release happens once the finger is 128 px
								// or more from the centre.
								int xx = bt.getX() - x;
								int yy = bt.getY() - y;
								int realRangePer = (int)(Math.sqrt((xx * xx) + (yy * yy)) * 100 / bt.getRadius());

								// ボタンから大きく外れたら離上扱いにし、押下として処理し直す
								if (realRangePer >= 200) {
									// Listeners are told of the release before setRelease runs, so
									// isPressed on this ID still returns true inside their
									// keyReleased handler. The replayed DOWN can then press a
									// neighbouring button under the finger.
									this.fireReleased(bt.getId(), x, y, event);
									bt.setRelease(id, x, y);
									isRepeat = true;
									nextAction = MotionEvent.ACTION_DOWN;
									nextId = id;
									nextX = x;
									nextY = y;
								}
							}

							isButton = true;
							break;
						}
					}
					// Pointers that hold no control are reported as touchMove with their pointer
					// ID, once per pointer per event.
					if (isButton == false) {
						this.fireTouchMoved(id, x, y, event);
					}
				}
				break;
			}

			// One replay at a time: the pointers after the one that asked for it are left to the
			// next MOVE, which finds them still holding their buttons.
			if (isRepeat == true) {
				action = nextAction;
				raiseID = nextId;
				raiseX = nextX;
				raiseY = nextY;
			}
		} while (isRepeat == true);
	}

	/**
	 * CATPadイベントリスナを登録します。
	 * 
	 * @param listener CATPadを受け取るリスナ
	 */
	public void addCATPadListener(CATPadListener listener) {
		// Listeners are called in the order they were added. A listener that consumes an event
		// hides it from every listener added after it.
		this.listeners.add(listener);
	}

	/**
	 * CATPadイベントリスナを削除します。
	 * 
	 * @param listener CATPadを受け取るリスナ
	 */
	public void removeCATPadListener(CATPadListener listener) {
		this.listeners.remove(listener);
	}

	/**
	 * CATPadを破棄します。
	 */
	public final void dispose() {
		// Everything is nulled, not just cleared, so any later call on this pad, including draw
		// and setTouchEvent, throws NullPointerException.
		this.buttonIndexs.clear();
		this.buttonIndexs = null;

		this.buttons.clear();
		this.buttons = null;

		this.listeners.clear();
		this.listeners = null;

		this.view = null;
		this.context = null;
	}

	/**
	 * キーIDが押下された時に、押下したことを通知します。
	 * 
	 * @param id 押下されたキーID（定義に無いIDの場合もあります）
	 * @param x 押下された位置X座標
	 * @param y 押下された位置Y座標
	 * @param me 押下したタッチイベント
	 */
	private void firePressed(int id, int x, int y, MotionEvent me) {
		// For a direction ID, the joystick's flag works as a latch. If the direction is already
		// set, nothing is reported, so a stick held in one direction over many MOVE events gives a
		// single keyPressed. Other IDs have no latch and are reported on every call.
		Integer pIndex = this.buttonIndexs.get(KEY_JOYSTICK);
		if ((id == KEY_UP) && (pIndex != null)) {
			JoyStick bt = (JoyStick)this.buttons.get(pIndex);
			if (bt.isPressUp() == true) {
				return;
			}
			bt.setPressUp(true);
		}
		if ((id == KEY_DOWN) && (pIndex != null)) {
			JoyStick bt = (JoyStick)this.buttons.get(pIndex);
			if (bt.isPressDown() == true) {
				return;
			}
			bt.setPressDown(true);
		}
		if ((id == KEY_LEFT) && (pIndex != null)) {
			JoyStick bt = (JoyStick)this.buttons.get(pIndex);
			if (bt.isPressLeft() == true) {
				return;
			}
			bt.setPressLeft(true);
		}
		if ((id == KEY_RIGHT) && (pIndex != null)) {
			JoyStick bt = (JoyStick)this.buttons.get(pIndex);
			if (bt.isPressRight() == true) {
				return;
			}
			bt.setPressRight(true);
		}
		// A new event object is made for every notification, so a consume in an earlier call never
		// carries over.
		CATPadEvent ev = new CATPadEvent(id, x, y, me);
		for (int i = 0; i < this.listeners.size(); i++) {
			this.listeners.get(i).keyPressed(ev);
			if (ev.isConsumed() == true) break;
		}
	}

	/**
	 * キーIDが解放された時に、解放したことを通知します。
	 * 
	 * @param id 解放されたキーID（定義に無いIDの場合もあります）
	 * @param x 解放された位置X座標
	 * @param y 解放された位置Y座標
	 * @param me 解放したタッチイベント
	 */
	private void fireReleased(int id, int x, int y, MotionEvent me) {
		// The latch mirrors firePressed: a direction is reported only if its flag is set.
		// raiseJoypadEvent can therefore release every direction outside the current sector
		// without producing releases for keys that were never pressed.
		Integer pIndex = this.buttonIndexs.get(KEY_JOYSTICK);
		if ((id == KEY_UP) && (pIndex != null)) {
			JoyStick bt = (JoyStick)this.buttons.get(pIndex);
			if (bt.isPressUp() == false) {
				return;
			}
			bt.setPressUp(false);
		}
		if ((id == KEY_DOWN) && (pIndex != null)) {
			JoyStick bt = (JoyStick)this.buttons.get(pIndex);
			if (bt.isPressDown() == false) {
				return;
			}
			bt.setPressDown(false);
		}
		if ((id == KEY_LEFT) && (pIndex != null)) {
			JoyStick bt = (JoyStick)this.buttons.get(pIndex);
			if (bt.isPressLeft() == false) {
				return;
			}
			bt.setPressLeft(false);
		}
		if ((id == KEY_RIGHT) && (pIndex != null)) {
			JoyStick bt = (JoyStick)this.buttons.get(pIndex);
			if (bt.isPressRight() == false) {
				return;
			}
			bt.setPressRight(false);
		}
		CATPadEvent ev = new CATPadEvent(id, x, y, me);
		for (int i = 0; i < this.listeners.size(); i++) {
			this.listeners.get(i).keyReleased(ev);
			if (ev.isConsumed() == true) break;
		}
	}

	/**
	 * ジョイパッドイベントにより、押下・解除を通知します。
	 * 
	 * @return falseの場合、ActionButtonなど、もっと優先すべき対象、または処理不要の操作があるので
	 *         タッチイベント処理を終了すべきと判断します。
	 */
	private boolean raiseJoypadEvent(int x, int y, MotionEvent me) {
		// Returns true only when the finger is at least two hit radii from the centre. In that
		// case the stick itself is released, and the caller replays the pointer or treats it as a
		// free touch.
		boolean ret = false;
		Integer idx = this.buttonIndexs.get(KEY_JOYSTICK);
		if (idx != null) {
			Button bt = this.buttons.get(idx);
			int realRangePer = 0;
			// The percentage uses the clamped lever position, against four fifths of the radius,
			// and is capped at 100. With radius 100 the divisor is 80, so a lever 40 px from the
			// centre gives 50 and 80 px or more gives 100.
			int rangePer = bt.getHitRangePer();
			int x2 = bt.getHitX();
			int y2 = bt.getHitY();

			// レバーが端まで達している場合のみ、パッドの中心からの実距離を求める
			if (rangePer >= 100) {
				int xx = bt.getX() - x;
				int yy = bt.getY() - y;
				realRangePer = (int)(Math.sqrt((xx * xx) + (yy * yy)) * 100 / bt.getRadius());
			}

			// A lever at 10% or less, a released stick, or a finger beyond two radii releases all
			// four directions. Between 11% and 20% no branch runs, so whatever directions were
			// latched stay as they are; this gap keeps the keys from flickering near the
			// threshold.
			if ((bt.isPress() == true) && (rangePer > 10) && (realRangePer < 200)) {
				if (rangePer > 20) {
					// The angle runs clockwise from the right with y pointing down: 0 is right, 90
					// down, 180 left, 270 up. Diagonal sectors about 45 degrees wide surround 45,
					// 135, 225 and 315. Inside a diagonal, the direction nearer the angle is
					// pressed first; for example, 300 presses UP and then RIGHT.
					double angle = bt.getHitAngle();

					if ((angle >= 292) && (angle <= 337)) {
						if (angle < 315) {
							this.firePressed(KEY_UP, x2, y2, me);
							this.firePressed(KEY_RIGHT, x2, y2, me);
						}
						else {
							this.firePressed(KEY_RIGHT, x2, y2, me);
							this.firePressed(KEY_UP, x2, y2, me);
						}
					}
					else if ((angle >= 22) && (angle <= 67)) {
						if (angle < 45) {
							this.firePressed(KEY_RIGHT, x2, y2, me);
							this.firePressed(KEY_DOWN, x2, y2, me);
						}
						else {
							this.firePressed(KEY_DOWN, x2, y2, me);
							this.firePressed(KEY_RIGHT, x2, y2, me);
						}
					}
					else if ((angle >= 112) && (angle <= 157)) {
						if (angle < 135) {
							this.firePressed(KEY_DOWN, x2, y2, me);
							this.firePressed(KEY_LEFT, x2, y2, me);
						}
						else {
							this.firePressed(KEY_LEFT, x2, y2, me);
							this.firePressed(KEY_DOWN, x2, y2, me);
						}
					}
					else if ((angle >= 202) && (angle <= 247)) {
						if ((angle < 225)) {
							this.firePressed(KEY_LEFT, x2, y2, me);
							this.firePressed(KEY_UP, x2, y2, me);
						}
						else {
							this.firePressed(KEY_UP, x2, y2, me);
							this.firePressed(KEY_LEFT, x2, y2, me);
						}
					}
					else if ((angle >= 247) && (angle <= 292)) {
						this.firePressed(KEY_UP, x2, y2, me);
					}
					else if ((angle >= 67) && (angle <= 112)) {
						this.firePressed(KEY_DOWN, x2, y2, me);
					}
					else if ((angle >= 157) && (angle <= 202)) {
						this.firePressed(KEY_LEFT, x2, y2, me);
					}
					else {
						// This covers angles below 22 or above 337, including exactly 0, which
						// getHitAngle returns when the lever is at the centre.
						this.firePressed(KEY_RIGHT, x2, y2, me);
					}

					// Directions outside the current sector are released only after the new ones
					// are pressed. Worked case, angle 300: UP is kept, DOWN is released because
					// 300 >= 157, LEFT because 300 >= 247, and RIGHT is kept because 300 > 292.
					// Moving from up-left to up-right, listeners see RIGHT pressed before LEFT is
					// released.
					if ((angle <= 202) || (angle >= 337)) this.fireReleased(KEY_UP, x2, y2, me);
					if ((angle <= 22) || (angle >= 157)) this.fireReleased(KEY_DOWN, x2, y2, me);
					if ((angle <= 112) || (angle >= 247)) this.fireReleased(KEY_LEFT, x2, y2, me);
					if ((angle <= 292) && (angle >= 67)) this.fireReleased(KEY_RIGHT, x2, y2, me);
				}
			}
			else {
				this.fireReleased(KEY_UP, x2, y2, me);
				this.fireReleased(KEY_DOWN, x2, y2, me);
				this.fireReleased(KEY_LEFT, x2, y2, me);
				this.fireReleased(KEY_RIGHT, x2, y2, me);
			}

			// setRelease keeps the stick's existing pointer ID. The direction keys were already
			// released by the else branch above, because a real distance of 200% fails the 723
			// condition.
			if (realRangePer >= 200) {
				bt.setRelease(bt.getHitId(), x, y);
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 画面がタッチされた時に、イベントを通知します。
	 * 
	 * @param id タッチされた時のタッチID
	 * @param x タッチされた位置X座標
	 * @param y タッチされた位置Y座標
	 * @param me タッチされた時のタッチイベント
	 */
	private void fireTouchPressed(int id, int x, int y, MotionEvent me) {
		// The ID here is a pointer ID, whereas key events carry key IDs. Listeners are called in
		// registration order until one consumes the event.
		CATPadEvent ev = new CATPadEvent(id, x, y, me);

		for (int i = 0; i < this.listeners.size(); i++) {
			this.listeners.get(i).touchPressed(ev);
			if (ev.isConsumed() == true) break;
		}
	}

	/**
	 * タッチが移動された時に、イベントを通知します。
	 * 
	 * @param id 移動したタッチID
	 * @param x タッチされた位置X座標
	 * @param y タッチされた位置Y座標
	 * @param me タッチされた時のタッチイベント
	 */
	private void fireTouchMoved(int id, int x, int y, MotionEvent me) {
		CATPadEvent ev = new CATPadEvent(id, x, y, me);
		for (int i = 0; i < this.listeners.size(); i++) {
			this.listeners.get(i).touchMove(ev);
			if (ev.isConsumed() == true) break;
		}
	}

	/**
	 * 画面がタッチから解放された時に、イベントを通知します。
	 * 
	 * @param id 解放されたタッチID
	 * @param x タッチが解放された位置X座標
	 * @param y タッチが解放された位置Y座標
	 * @param me タッチされた時のタッチイベント
	 */
	private void fireTouchReleased(int id, int x, int y, MotionEvent me) {
		CATPadEvent ev = new CATPadEvent(id, x, y, me);
		for (int i = 0; i < this.listeners.size(); i++) {
			this.listeners.get(i).touchReleased(ev);
			if (ev.isConsumed() == true) break;
		}
	}

	/**
	 * ゲームパッドに関連するイベントを受け取るリスナ
	 *
	 */
	public static interface CATPadListener {
		/**
		 * 指定したキーコードが押下された時に呼ばれるメソッド。
		 * 
		 * @param ev ゲームパッドに関連するイベント情報
		 */
		public abstract void keyPressed(CATPadEvent ev);

		/**
		 * 指定したキーコードが解放された時に呼ばれるメソッド。
		 * 
		 * @param ev ゲームパッドに関連するイベント情報
		 */
		public abstract void keyReleased(CATPadEvent ev);

		/**
		 * ゲームパッド以外の箇所が押下された時に、呼ばれるメソッド。
		 * 
		 * @param ev ゲームパッドに関連するイベント情報
		 */
		public abstract void touchPressed(CATPadEvent ev);

		/**
		 * ゲームパッド以外の箇所でタッチが移動された時に、呼ばれるメソッド。
		 * 
		 * @param ev ゲームパッドに関連するイベント情報
		 */
		public abstract void touchMove(CATPadEvent ev);

		/**
		 * ゲームパッド以外の箇所で押下されたタッチが解放された時に、呼ばれるメソッド。
		 * 
		 * @param ev ゲームパッドに関連するイベント情報
		 */
		public abstract void touchReleased(CATPadEvent ev);
	}

	/**
	 * MotionEventをメンバに持ち、タッチ操作時のゲームパッドイベントを利用するクラス。
	 *
	 */
	public static class CATPadEvent {
		/** キーID */
		private int id;
		/** タッチ位置座標 */
		private Point point = new Point();
		/** タッチイベント */
		private MotionEvent event;
		/** 消費済みフラグ */
		private boolean consumed;

		/**
		 * コンストラクタ
		 * 
		 * @param id ゲームパッドに関連するID
		 * @param x 座標X軸
		 * @param y 座標Y軸
		 * @param event タッチイベント
		 */
		public CATPadEvent(int id, int x, int y, MotionEvent event) {
			this.id = id;
			this.point.x = x;
			this.point.y = y;
			this.event = event;
		}

		/**
		 * コンストラクタ
		 * 
		 * @param id ゲームパッドに関連するID
		 * @param p タッチ位置座標
		 * @param event タッチイベント
		 */
		public CATPadEvent(int id, Point p, MotionEvent event) {
			this(id, p.x, p.y, event);
		}

		/**
		 * 指定したタッチIDを持っているかを判断して返します。
		 * 
		 * @param touchId 指定したタッチID
		 * @return true：タッチIDを持っている／false：タッチIDを持っていない
		 */
		public boolean isTouchId(int touchId) {
			// Checks every pointer in the wrapped MotionEvent, not only the one that caused this
			// callback, so it tells whether that finger is down anywhere at the moment of the
			// event.
			boolean isContain = false;
			for (int i = 0; i < this.event.getPointerCount(); i++) {
				int id = event.getPointerId(i);
				if (id == touchId) {
					isContain = true;
					break;
				}
			}
			return isContain;
		}

		/**
		 * CATPadに関連するIDを取得します。
		 * 
		 * @return キーID
		 */
		public int getId() {
			return this.id;
		}

		/**
		 * 押下座標位置のX座標を取得します。
		 * 
		 * @return 押下座標位置のX座標
		 */
		public int getX() {
			return this.point.x;
		}

		/**
		 * 押下座標位置のY座標を取得します。
		 * 
		 * @return 押下座標位置のY座標
		 */
		public int getY() {
			return this.point.y;
		}

		/**
		 * 消費済みフラグを設定します。
		 * 
		 * 設定すると、以降のリスナにはこのイベントが通知されません。
		 */
		public void consumed() {
			// The fire methods test this flag after each listener and stop delivering once it is
			// set; a listener cannot clear it again.
			this.consumed = true;
		}

		/**
		 * イベントが処理済みか判断して返します。
		 * 
		 * @return true：処理済み／false：未処理
		 */
		protected boolean isConsumed() {
			return this.consumed;
		}
	}

	/**
	 * ボタン操作を仮想的にするための、メモリ上に生成するボタン類の抽象クラス。
	 * ある程度の判定を抽象的にするため、仮想クラス的に作成しています。
	 *
	 */
	public static abstract class Button {
		/** 当たり判定タイプ：四角形 */
		public static final int HIT_TYPE_RECT = 0;
		/** 当たり判定タイプ：円形 */
		public static final int HIT_TYPE_CIRCLE = 1;

		/** 画像などの描画用ペイント */
		private static Paint paint = new Paint();

		/** 画面の向きの取得用 */
		private Configuration config;
		/** KeyIDなど */
		private int id;
		/** ベース画像 */
		private Bitmap baseImg;
		/** ベース画像 */
		private Bitmap defaultBaseImg;
		/** ベース画像の透過度 */
		private int baseAlpha;
		/** ベース画像の透過度 */
		private int defaultBaseAlpha;
		/** 横向き時のベース画像描画地点　※中心点 */
		private int hx;
		/** 横向き時のベース画像描画地点　※中心点 */
		private int hy;
		/** 縦向き時のベース画像描画地点　※中心点 */
		private int vx;
		/** 縦向き時のベース画像描画地点　※中心点 */
		private int vy;
		/** 利用可能フラグ（falseにすると描画されず、ボタンとして反応しない） */
		private boolean isUse;
		/** 押下フラグ */
		private boolean isHit;
		/** 押し下げた時のタッチ座標 */
		private int hitX;
		/** 押し下げた時のタッチ座標 */
		private int hitY;
		/** 押し下げた時のタッチID */
		private int hitId;
		/** 現在の当たり判定タイプ */
		private int hitType;
		/** 当たり判定領域の幅 */
		private int width;
		/** 当たり判定領域の高さ */
		private int height;
		/** 当たり判定領域の半径 */
		private int radius;
		/** ボタン上のラベル文字列 */
		private String label;
		/** ボタン上に表示するラベル文字列のX軸調整 */
		private int labelX;
		/** ボタン上に表示するラベル文字列のY軸調整 */
		private int labelY;
		/** ボタン上のラベル色 */
		private int labelColor;
		/** ボタンラベルのテキストサイズ */
		private int labelSize;

		/**
		 * コンストラクタ
		 * 
		 * @param id 関連するIDを指定
		 * @param baseImg ベース画像
		 * @param baseAlpha ベース画像の透過度
		 * @param context Configuration取得用にContext
		 */
		public Button(int id, Bitmap baseImg, int baseAlpha, Context context) {
			// Only the Configuration object is kept. orientation is read from it on every getX and
			// getY call, so the centre used follows whatever value that object holds at the time.
			this.config = context.getResources().getConfiguration();
			this.id = id;
			this.baseImg = baseImg;
			this.defaultBaseImg = baseImg;
			this.baseAlpha = baseAlpha;
			this.defaultBaseAlpha = baseAlpha;
			this.isUse = true;
		}

		/**
		 * キー領域、または指定座標地に押下されているか判定します。
		 * 
		 * @param x 衝突判定に使う座標地
		 * @param y 衝突判定に使う座標地
		 * @return true：衝突判定あり／false：衝突判定なし
		 */
		public boolean hitTest(int x, int y) {
			boolean isContains = false;
			// A disabled control never reports a hit. Rectangle bounds are inclusive: a 128x128
			// button centred at (810,1836) accepts x from 746 to 874 and y from 1772 to 1900.
			if (this.isUse() == true) {
				if (this.hitType == HIT_TYPE_RECT) {
					int vx = this.getX() - (this.width / 2);
					int vy = this.getY() - (this.height / 2);
					int wx = this.width;
					int wy = this.height;

					if ((vx <= x) && (x <= (vx + wx)) && (vy <= y) && (y <= (vy + wy))) {
						isContains = true;
					}
				}
				if (this.hitType == HIT_TYPE_CIRCLE) {
					int vx = this.getX();
					int vy = this.getY();

					// Comparing squared distance with squared radius avoids a square root; a point
					// exactly on the circle counts as a hit.
					if ((((vx - x) * (vx - x)) + ((vy - y) * (vy - y))) <= (this.radius * this.radius) ) {
						isContains = true;
					}
				}
			}
			return isContains;
		}

		/**
		 * ベース画像を設定します。
		 * @param img ベース画像
		 * @param alpha ベース画像の透過度
		 */
		public void setBaseImage(Bitmap img, int alpha) {
			this.baseImg = img;
			this.baseAlpha = alpha;
		}

		/**
		 * ベース画像をリセットします。
		 */
		public void resetBaseImage() {
			this.baseImg = this.defaultBaseImg;
			this.baseAlpha = this.defaultBaseAlpha;
		}

		/**
		 * 押下されているか判定します。
		 * @return true：押下中
		 */
		public boolean isPress() {
			return this.isHit;
		}

		/**
		 * 押下時のタッチIDを取得します。
		 * @return タッチID
		 */
		public int getHitId() {
			return this.hitId;
		}

		/**
		 * 押下時のタッチ座標X軸を取得します。
		 * @return タッチ座標X軸
		 */
		public int getHitX() {
			return this.hitX;
		}

		/**
		 * 押下時のタッチ座標Y軸を取得します。
		 * @return タッチ座標Y軸
		 */
		public int getHitY() {
			return this.hitY;
		}

		/**
		 * 指定タッチID、座標地で押下状態に設定します。
		 * @param id タッチID
		 * @param x 座標X軸
		 * @param y 座標Y軸
		 */
		public void setPress(int id, int x, int y) {
			this.isHit = true;
			this.hitId = id;
			this.hitX = x;
			this.hitY = y;
			this.fitHitLocation();
		}

		/**
		 * 指定タッチID、座標地で離上状態に設定します。
		 * @param id タッチID
		 * @param x 座標X軸
		 * @param y 座標Y軸
		 */
		public void setRelease(int id, int x, int y) {
			this.isHit = false;
			this.hitId = id;
			this.hitX = x;
			this.hitY = y;
			this.fitHitLocation();
		}

		/**
		 * コンストラクタで指定したIDを返します。
		 * @return ID
		 */
		public int getId() {
			return this.id;
		}

		/**
		 * 各向き時のボタン中心点を設定します。
		 * @param hx 横向き時のベース中心点 X軸
		 * @param hy 横向き時のベース中心点 Y軸
		 * @param vx 縦向き時のベース中心点 X軸
		 * @param vy 縦向き時のベース中心点 Y軸
		 */
		public void setLocation(int hx, int hy, int vx, int vy) {
			this.hx = hx;
			this.hy = hy;
			this.vx = vx;
			this.vy = vy;
		}

		/**
		 * ベース画像の幅を取得します。
		 * @return ベース画像の幅
		 */
		public int getBaseImageWidth() {
			return this.baseImg.getWidth();
		}

		/**
		 * ベース画像の高さを取得します。
		 * @return ベース画像の高さ
		 */
		public int getBaseImageHeight() {
			return this.baseImg.getHeight();
		}

		/**
		 * 現在の動作向きにあったボタン中心点を取得します。
		 * 
		 * @return ボタン中心点　※各動作向き時に定義した内容
		 */
		public int getX() {
			int ret = 0;
			// Any orientation other than landscape or portrait makes getX and getY return 0, which
			// places the control at the top-left corner.
			if (this.config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ret = this.hx;
			}
			else if (this.config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				ret = this.vx;
			}
			return ret;
		}

		/**
		 * 現在の動作向きにあったボタン中心点を取得します。
		 * 
		 * @return ボタン中心点　※各動作向き時に定義した内容
		 */
		public int getY() {
			int ret = 0;
			if (this.config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				ret = this.hy;
			}
			else if (this.config.orientation == Configuration.ORIENTATION_PORTRAIT) {
				ret = this.vy;
			}
			return ret;
		}

		/**
		 * 利用可能フラグを取得します。
		 * @return true：利用可能、false：利用不可
		 */
		public boolean isUse() {
			return this.isUse;
		}

		/**
		 * 利用可能フラグを設定します。
		 * @param isUse 利用可能フラグ
		 */
		public void setUse(boolean isUse) {
			this.isUse = isUse;
		}

		/**
		 * キーやジョイパッド上に表示する文字列を取得します。
		 * @return 表示文字列
		 */
		public String getLabel() {
			return this.label;
		}

		/**
		 * このキーやジョイパッド上に表示する文字列を設定します。
		 * @param label 表示文字列
		 * @param addX ボタン中心点からの表示座標を示すX軸
		 * @param addY ボタン中心点からの表示座標を示すY軸
		 * @param size 表示サイズ
		 * @param color 表示色
		 */
		public void setLabel(String label, int addX, int addY, int size, int color) {
			this.label = label;
			this.labelX = addX;
			this.labelY = addY;
			this.labelSize = size;
			this.labelColor = color;
		}

		/**
		 * 当たり判定領域を矩形に変更します。
		 * @param width 幅
		 * @param height 高さ
		 */
		public void changeHitTypeRect(int width, int height) {
			this.hitType = HIT_TYPE_RECT;
			this.width = width;
			this.height = height;
			// A rectangle still gets a radius, half its larger side; the MOVE drag-off check in
			// setTouchEvent uses it as the scale for its 200% limit.
			this.radius = Math.max(this.width, this.height) / 2;
		}

		/**
		 * 当たり判定領域を円形に変更します。
		 * @param radius 半径
		 */
		public void changeHitTypeCircle(int radius) {
			this.hitType = HIT_TYPE_CIRCLE;
			this.width = radius * 2;
			this.height = radius * 2;
			this.radius = radius;
		}

		/**
		 * 衝突判定用のタイプを取得します。HIT_TYPE_RECT、またはHIT_TYPE_CIRCLE
		 * @return 衝突判定用のタイプ
		 */
		public int getHitType() {
			return this.hitType;
		}

		/**
		 * 衝突判定の半径を示します。
		 * @return 半径
		 */
		public int getRadius() {
			return this.radius;
		}

		/**
		 * 縦向き、横向きの向き別に描画する仮想的に定義されるメソッド拡張実装クラスにおいて
		 * 共通で使用されるメソッド。
		 *
		 * このメソッドでは描画のみ処理を行う。各種処理の通知機能は実装クラスに任せるものとする。
		 * 
		 * @param canvas 描画に使用するキャンバス
		 */
		public void draw(Canvas canvas) {
			if (this.isUse() == true) {
				if (this.isPress() == true) {
					this.drawHit(canvas);
				}
				else {
					this.drawBase(canvas);
				}

				// The label is drawn after the image so that it appears on top, and only when it
				// is non-null and non-empty. The shared paint's text settings are set again on
				// every draw because other draws may have changed them.
				if ((this.label != null) && ("".equals(this.label) == false)) {
					paint.setColor(this.labelColor);
					paint.setTextAlign(Align.CENTER);
					paint.setStrokeWidth(1);
					paint.setStyle(Style.FILL);
					paint.setTextSize(this.labelSize);
					int x = this.getX() + this.labelX;
					// The text is centred horizontally on the control's centre plus labelX. The
					// fixed +12 moves the baseline down so that text of about the default size 24
					// sits near the vertical centre.
					int y = this.getY() + 12 + this.labelY;
					canvas.drawText(this.label, x, y, paint);
				}
			}
		}

		/**
		 * ベース画像を描画します。描画時は透過度で設定された透過度を使用します。
		 *
		 * @param canvas 描画に使用するキャンバス
		 */
		public void drawBase(Canvas canvas) {
			// The paint is static and shared by every Button, so the alpha is restored to 255
			// after each draw to avoid leaking into later draws.
			paint.setAlpha(this.baseAlpha);
			canvas.drawBitmap(this.baseImg, this.getX() - (baseImg.getWidth() / 2), this.getY() - (baseImg.getHeight() / 2), paint);
			paint.setAlpha(255);
		}

		/**
		 * 現在の押下のタッチ座標と中心との距離を、半径の4/5を100としたパーセンテージで返します。
		 * @return 距離のパーセンテージ（最大100）
		 */
		public int getHitRangePer() {
			int per = 0;
			// The radius minus a fifth uses integer division, so radius 96 gives 96 - 19 = 77. The
			// hit position has already been clamped to the circle, so the raw ratio can reach
			// about 125%, and the cap keeps the result at 100.
			per = (int)Math.min(this.getRange(this.getX(), this.getY(), hitX, hitY) * 100 / (this.radius - (this.radius / 5)), 100);
			return per;
		}

		/**
		 * 現在の押下のタッチ座標から、ベース画像の中央とのなす角を求めます。
		 * 
		 * 右を0°とし、画面上で時計回りに0～360°の度数で返します。
		 * タッチ座標が中心と同じ場合は0を返します。
		 * 
		 * このメソッドでは、Math#toDegrees(double)を使わず、自前の計算を行っています。
		 * 
		 * @return なす角（度）
		 */
		public double getHitAngle() {
			double head = 0;
			int centerX = this.getX();
			int centerY = this.getY();
			int length_x = this.hitX - centerX;
			int length_y = this.hitY - centerY;

			// 中心と同じ位置の場合
			if ((length_x == 0) && (length_y == 0)) {
				head = 0;
			}
			// 他の位置の場合
			else {
				// atan2 uses screen y, which grows downward. A touch straight above the centre
				// gives -pi/2, and the next line turns that into (360 - 90) % 360 = 270.
				head = Math.atan2(length_y, length_x);

				// ラジアンから0～360の度数へ変換
				head = (360 + (180 / Math.PI * head)) % 360;
			}
			return head;
		}

		/**
		 * 指定ヒットタイプにおいて、現在のタッチ位置を計算して反映します。
		 * 
		 * 円の場合、現在のタッチ位置が、コントロールの半径の範囲の中にあるかを判定し、なければ中心とタッチ座標と同じ角度を
		 * 維持し、中心からタッチ位置が半径分はなれた位置に変更します。
		 */
		private void fitHitLocation() {
			// Called after every setPress and setRelease so that hitX and hitY always lie inside
			// the hit area: a rectangle clamps each axis into its box, and a circle projects an
			// outside point onto its edge.
			if (this.hitType == HIT_TYPE_RECT) {
				int vx = this.getX() - (this.width / 2);
				int vy = this.getY() - (this.height / 2);

				this.hitX = Math.min(Math.max(this.hitX, vx), vx + this.width);
				this.hitY = Math.min(Math.max(this.hitY, vy), vy + this.height);
			}
			if (this.hitType == HIT_TYPE_CIRCLE) {
				int cX = this.getX();
				int cY = this.getY();
				int length_x = this.hitX - cX;
				int length_y = this.hitY - cY;

				// Worked case: centre (100,100), radius 50, touch (200,100). The distance 100 is
				// over 50, rad = -atan2(0,100) = 0, so the hit becomes (150,100). Negating the
				// angle and subtracting the sine give the same point as adding the unnegated sine,
				// and the int casts round toward zero.
				if (this.getRange(cX, cY, this.hitX, this.hitY) > this.radius) {
					// 中心と異なる位置の場合
					if ((length_x != 0) || (length_y != 0)) {
						double rad = -Math.atan2(length_y, length_x);
						this.hitX = (int)(cX + (this.radius * Math.cos(rad)));
						this.hitY = (int)(cY - (this.radius * Math.sin(rad)));
					}
				}
			}
		}

		/**
		 * 2つの座標から、2点間の距離を取得します。
		 * @param x1 座標1のX軸
		 * @param y1 座標1のY軸
		 * @param x2 座標2のX軸
		 * @param y2 座標2のY軸
		 * @return 2点間の距離
		 */
		private double getRange(int x1, int y1, int x2, int y2) {
			int w = x1 - x2;
			int h = y1 - y2;
			return Math.sqrt((w * w) + (h * h));
		}

		/**
		 * 押下時処理を描画します。
		 * 
		 * @param canvas 描画に使用するキャンバス
		 */
		public abstract void drawHit(Canvas canvas);
	}

	/**
	 * 見た目がボタン、押下すると画像が変化するコントロール
	 * 
	 * 例えばEnterボタンFuncボタンなど
	 * 
	 * ベースとなる画像と押下画像を使用してボタンの描画を行う
	 *
	 */
	public static class ActionButton extends Button {
		/** 画像などの描画用ペイント */
		private static Paint paint = new Paint();

		/** 押下時画像 */
		private Bitmap hitImg;
		/** 押下時画像 */
		private Bitmap defaultHitImg;
		/** 押下時画像の透過度 */
		private int hitAlpha;
		/** 押下時画像の透過度 */
		private int defaultHitAlpha;

		/**
		 * コンストラクタ
		 * @param id コントロールに関連するIDを指定
		 * @param baseImg ベース画像
		 * @param hitImg 押下時画像
		 * @param context Configuration取得用のContext
		 */
		public ActionButton(int id, Bitmap baseImg, Bitmap hitImg, Context context) {
			this(id, baseImg, 255, hitImg, 255, context);
		}

		/**
		 * コンストラクタ
		 * @param id コントロールに関連するIDを指定
		 * @param baseImg ベース画像
		 * @param baseAlpha ベース画像の透明度
		 * @param hitImg 押下時画像
		 * @param hitAlpha 押下時画像の透明度
		 * @param context Configuration取得用のContext
		 */
		public ActionButton(int id, Bitmap baseImg, int baseAlpha, Bitmap hitImg, int hitAlpha, Context context) {
			super(id, baseImg, baseAlpha, context);
			this.hitImg = hitImg;
			this.defaultHitImg = hitImg;
			this.hitAlpha = hitAlpha;
			this.defaultHitAlpha = hitAlpha;
			// The hit rectangle is fixed from the first base image. setImage later changes only
			// what is drawn, not the area that reacts to touches.
			this.changeHitTypeRect(baseImg.getWidth(), baseImg.getHeight());
		}

		/**
		 * ベース画像と押下時画像を交換します。
		 * @param baseImg ベース画像
		 * @param baseAlpha ベース画像の透過度
		 * @param hitImg 押下時画像
		 * @param hitAlpha 押下時画像の透過度
		 */
		public void setImage(Bitmap baseImg, int baseAlpha, Bitmap hitImg, int hitAlpha) {
			this.setBaseImage(baseImg, baseAlpha);
			this.hitImg = hitImg;
			this.hitAlpha = hitAlpha;
		}

		/**
		 * ベース画像と押下時画像をリセットします。
		 */
		public void resetImage() {
			this.resetBaseImage();
			this.hitImg = this.defaultHitImg;
			this.hitAlpha = this.defaultHitAlpha;
		}

		/**
		 * 押下時画像を描画します。描画時は透過度で設定された透過度を使用します。
		 * 
		 * @param canvas 描画に使用するキャンバス
		 */
		@Override
		public void drawHit(Canvas canvas) {
			paint.setAlpha(this.hitAlpha);
			// The pressed image is centred on the same point as the base image, so images of
			// different sizes stay concentric.
			canvas.drawBitmap(this.hitImg, this.getX() - (hitImg.getWidth() / 2), this.getY()-(hitImg.getHeight() / 2), paint);
			paint.setAlpha(255);
		}
	}

	/**
	 * 見た目がジョイスティックコントロール、押下していると主に周りの画像が変化するコントロール。
	 * 
	 * 方向キークラスとして再定義しています。
	 * 
	 * ベースとなる画像、レバーの画像、選択状態の画像を使用してジョイスティックの描画を行う
	 * 
	 */
	public static class JoyStick extends Button {
		/**
		 * The SELECT_* values index selectImgs and selectAlphas, which hold 9 entries. The first
		 * four, UP to RIGHT, also index selectNoneSkipDirect, which holds 4.
		 */
		public static final int SELECT_UP = 0;
		public static final int SELECT_DOWN = 1;
		public static final int SELECT_LEFT = 2;
		public static final int SELECT_RIGHT = 3;
		public static final int SELECT_UP_RIGHT = 4;
		public static final int SELECT_UP_LEFT = 5;
		public static final int SELECT_DOWN_RIGHT = 6;
		public static final int SELECT_DOWN_LEFT = 7;
		public static final int SELECT_NONE = 8;

		/** 画像などの描画用ペイント */
		private static Paint paint = new Paint();

		/** 上押下フラグ */
		private boolean isUp;
		/** 下押下フラグ */
		private boolean isDown;
		/** 左押下フラグ */
		private boolean isLeft;
		/** 右押下フラグ */
		private boolean isRight;

		/** レバー画像 */
		private Bitmap stickImg;
		/** レバー画像 */
		private Bitmap defaultStickImg;
		/** レバー画像の透過度 */
		private int stickAlpha;
		/** レバー画像の透過度 */
		private int defaultStickAlpha;
		/** 方向ごとの、押下中でも無選択画像を表示するフラグ */
		private boolean[] selectNoneSkipDirect;
		/** 選択状態に対するイメージ画像 */
		private Bitmap[] selectImgs;
		/** 選択状態に対するイメージ透過度（選択対象でも重ねる場合あり） */
		private int[] selectAlphas;

		/**
		 * コンストラクタ
		 * @param baseImg ベース画像
		 * @param baseAlpha ベース画像の透明度
		 * @param stickImg レバー画像
		 * @param stickAlpha レバー画像の透明度
		 * @param context Configuration取得用のContext
		 */
		public JoyStick(Bitmap baseImg, int baseAlpha, Bitmap stickImg, int stickAlpha, Context context) {
			super(KEY_JOYSTICK, baseImg, baseAlpha, context);
			// These arrays start empty: no overlay images, alpha 0, and no skip flags. Until
			// overlays are set, drawSelect draws nothing.
			this.selectImgs = new Bitmap[9];
			this.selectAlphas = new int[9];
			this.selectNoneSkipDirect = new boolean[4];
			this.stickImg = stickImg;
			this.defaultStickImg = stickImg;
			this.stickAlpha = stickAlpha;
			// The next statement sets the hit circle to the base image's half width minus a
			// quarter of the stick's width. A 256 px base with a 128 px stick gives 128 - 32 = 96,
			// so the stick image stays mostly inside the base ring.
			this.defaultStickAlpha = stickAlpha;
			// ベース画像の半径からレバー画像の幅の1/4を引いた円を当たり判定とする
			this.changeHitTypeCircle((baseImg.getWidth() / 2) - (stickImg.getWidth()/ 4));
		}

		/**
		 * コンストラクタ
		 * @param baseImg ベース画像
		 * @param stickImg レバー画像
		 * @param context Configuration取得用のContext
		 */
		public JoyStick(Bitmap baseImg, Bitmap stickImg, Context context) {
			this(baseImg, 255, stickImg, 255, context);
		}

		/**
		 * 指定方向の押下中にも、何も選択していない時の画像を表示するかを指定します。
		 * 
		 * @param selectType 変更を行う選択タイプ、上下左右または斜め（対応する2方向に設定）
		 * @param isSkip true:押下中も表示する、false：押下中は表示しない
		 */
		public void setSelectNoneSkipDirect(int selectType, boolean isSkip) {
			// Values outside 0 to 7, including SELECT_NONE, match no branch and change nothing.
			if ((SELECT_UP <= selectType) && (selectType <= SELECT_RIGHT)) {
				this.selectNoneSkipDirect[selectType] = isSkip;
			}
			else if (selectType == JoyStick.SELECT_UP_LEFT) {
				this.selectNoneSkipDirect[JoyStick.SELECT_UP] = isSkip;
				this.selectNoneSkipDirect[JoyStick.SELECT_LEFT] = isSkip;
			}
			else if (selectType == JoyStick.SELECT_UP_RIGHT) {
				this.selectNoneSkipDirect[JoyStick.SELECT_UP] = isSkip;
				this.selectNoneSkipDirect[JoyStick.SELECT_RIGHT] = isSkip;
			}
			else if (selectType == JoyStick.SELECT_DOWN_LEFT) {
				this.selectNoneSkipDirect[JoyStick.SELECT_DOWN] = isSkip;
				this.selectNoneSkipDirect[JoyStick.SELECT_LEFT] = isSkip;
			}
			else if (selectType == JoyStick.SELECT_DOWN_RIGHT) {
				this.selectNoneSkipDirect[JoyStick.SELECT_DOWN] = isSkip;
				this.selectNoneSkipDirect[JoyStick.SELECT_RIGHT] = isSkip;
			}
		}

		/**
		 * 押下時において、選択状態に該当する画像を追加します。
		 * 上下左右の押下している選択に対して追加した画像が描画されます。
		 * 
		 * @param selectType 選択状態
		 * @param img 追加画像
		 * @param alpha 追加画像の透過度
		 */
		public void setSelectImage(int selectType, Bitmap img, int alpha) {
			// There is no range check, so selectType must be 0 to 8; a larger value throws
			// ArrayIndexOutOfBoundsException. A null image switches that overlay off.
			this.selectImgs[selectType] = img;
			this.selectAlphas[selectType] = alpha;
		}

		/**
		 * 設定済みの押下時追加画像を削除し、無選択画像の表示設定も解除します。
		 * ジョイスティックの画像以外の見た目を解除します
		 */
		public void removeAllSelectImage() {
			// Only the images and skip flags are cleared; the stored alphas remain and apply again
			// if an image is set later.
			for (int i = 0; i < this.selectImgs.length; i++) {
				this.selectImgs[i] = null;
			}
			for (int i = 0; i < this.selectNoneSkipDirect.length; i++) {
				this.selectNoneSkipDirect[i] = false;
			}
		}

		/**
		 * ジョイスティックの画像を、設定します。
		 * 
		 * @param baseImg ジョイスティックのベース画像
		 * @param baseAlpha ジョイスティックのベース画像の透過度
		 * @param stickImg ジョイスティックのレバー画像
		 * @param stickAlpha ジョイスティックのレバー画像の透過度
		 */
		public void setImage(Bitmap baseImg, int baseAlpha, Bitmap stickImg, int stickAlpha) {
			this.setBaseImage(baseImg, baseAlpha);
			this.stickImg = stickImg;
			this.stickAlpha = stickAlpha;
		}

		/**
		 * ジョイスティックのベース画像・レバー画像をリセットします。
		 */
		public void resetImage() {
			this.resetBaseImage();
			this.stickImg = this.defaultStickImg;
			this.stickAlpha = this.defaultStickAlpha;
		}

		/**
		 * 上キー押下のフラグを取得します。
		 * 
		 * @return true：押下、false：未押下
		 */
		public boolean isPressUp() {
			return this.isUp;
		}

		/**
		 * 上キー押下のフラグを設定します。
		 * 
		 * @param isUp true：押下、false：未押下
		 */
		public void setPressUp(boolean isUp) {
			this.isUp = isUp;
		}

		/**
		 * 下キー押下のフラグを取得します。
		 * 
		 * @return true：押下、false：未押下
		 */
		public boolean isPressDown() {
			return this.isDown;
		}

		/**
		 * 下キー押下のフラグを設定します。
		 * 
		 * @param isDown true：押下、false：未押下
		 */
		public void setPressDown(boolean isDown) {
			this.isDown = isDown;
		}

		/**
		 * 左キー押下のフラグを取得します。
		 * 
		 * @return true：押下、false：未押下
		 */
		public boolean isPressLeft() {
			return this.isLeft;
		}

		/**
		 * 左キー押下のフラグを設定します。
		 * 
		 * @param isLeft true：押下、false：未押下
		 */
		public void setPressLeft(boolean isLeft) {
			this.isLeft = isLeft;
		}

		/**
		 * 右キー押下のフラグを取得します。
		 * 
		 * @return true：押下、false：未押下
		 */
		public boolean isPressRight() {
			return this.isRight;
		}

		/**
		 * 右キー押下のフラグを設定します。
		 * 
		 * @param isRight true：押下、false：未押下
		 */
		public void setPressRight(boolean isRight) {
			this.isRight = isRight;
		}

		/**
		 * ベース画像を描画します。描画時は透過度で設定された透過度を使用します。
		 * 
		 * @param canvas 描画に使用するキャンバス
		 */
		@Override
		public void drawBase(Canvas canvas) {
			// Layers from the bottom: ring, direction overlays, then the stick at the centre. The
			// stick stays centred here because this path runs only when the stick is not pressed.
			super.drawBase(canvas);
			this.drawSelect(canvas);
			if (this.stickImg != null) {
				paint.setAlpha(this.stickAlpha);
				int x = this.getX() - (stickImg.getWidth() / 2);
				int y = this.getY() - (stickImg.getHeight() / 2);
				canvas.drawBitmap(this.stickImg, x, y, paint);
				paint.setAlpha(255);
			}
		}

		/**
		 * 押下時の画像を描画します。
		 * 
		 * @param canvas 描画に使用するキャンバス
		 */
		@Override
		public void drawHit(Canvas canvas) {
			// super.drawBase draws only the ring, so the stick is not drawn a second time at the
			// centre. The stick then follows the hit position, which fitHitLocation has kept
			// inside the hit circle.
			super.drawBase(canvas);
			this.drawSelect(canvas);
			if (this.stickImg != null) {
				paint.setAlpha(this.stickAlpha);
				int x = this.getHitX() - (stickImg.getWidth() / 2);
				int y = this.getHitY() - (stickImg.getHeight() / 2);
				canvas.drawBitmap(this.stickImg, x, y, paint);
				paint.setAlpha(255);
			}
		}

		/**
		 * 押下方向に応じた選択状態の画像を描画します。
		 * 
		 * @param canvas 描画に使用するキャンバス
		 */
		public void drawSelect(Canvas canvas) {
			// ＋字型パッドの各状態に対して描画
			if (this.isUp == true && this.isRight == true && this.selectImgs[SELECT_UP_RIGHT] != null) {
				// The chain tests up-right, down-right, down-left and up-left in that order. A
				// diagonal overlay is drawn only when both of its flags are set and its image
				// exists; otherwise each straight direction is drawn on its own. For example, UP
				// and RIGHT held with no up-right image draws the up and right overlays
				// separately.
				paint.setAlpha(this.selectAlphas[SELECT_UP_RIGHT]);
				int x = this.getX() + (this.getBaseImageWidth() / 2) - selectImgs[SELECT_UP_RIGHT].getWidth();
				int y = this.getY() - (this.getBaseImageHeight() / 2);
				canvas.drawBitmap(this.selectImgs[SELECT_UP_RIGHT], x, y, paint);
				paint.setAlpha(255);
			}
			else if (this.isDown == true && this.isRight == true && this.selectImgs[SELECT_DOWN_RIGHT] != null) {
				paint.setAlpha(this.selectAlphas[SELECT_DOWN_RIGHT]);
				int x = this.getX() + (this.getBaseImageWidth() / 2) - selectImgs[SELECT_DOWN_RIGHT].getWidth();
				int y = this.getY() + (this.getBaseImageHeight() / 2) - this.selectImgs[SELECT_DOWN_RIGHT].getHeight();
				canvas.drawBitmap(this.selectImgs[SELECT_DOWN_RIGHT], x, y, paint);
				paint.setAlpha(255);
			}
			else if (this.isDown == true && this.isLeft == true && this.selectImgs[SELECT_DOWN_LEFT] != null) {
				paint.setAlpha(this.selectAlphas[SELECT_DOWN_LEFT]);
				int x = this.getX() - (this.getBaseImageWidth() / 2);
				int y = this.getY() + (this.getBaseImageHeight() / 2) - this.selectImgs[SELECT_DOWN_LEFT].getHeight();
				canvas.drawBitmap(this.selectImgs[SELECT_DOWN_LEFT], x, y, paint);
				paint.setAlpha(255);
			}
			else if (this.isUp == true && this.isLeft == true && this.selectImgs[SELECT_UP_LEFT] != null) {
				paint.setAlpha(this.selectAlphas[SELECT_UP_LEFT]);
				int x = this.getX() - (this.getBaseImageWidth() / 2);
				int y = this.getY() - (this.getBaseImageHeight() / 2);
				canvas.drawBitmap(this.selectImgs[SELECT_UP_LEFT], x, y, paint);
				paint.setAlpha(255);
			}
			else {
				// Each straight overlay sits against the matching edge of the ring: up at the top,
				// down at the bottom, left at the left, right at the right, centred along that
				// edge.
				if (this.isUp == true && this.selectImgs[SELECT_UP] != null) {
					paint.setAlpha(this.selectAlphas[SELECT_UP]);
					int x = this.getX() - (this.selectImgs[SELECT_UP].getWidth() / 2);
					int y = this.getY() - (this.getBaseImageHeight() / 2);
					canvas.drawBitmap(this.selectImgs[SELECT_UP], x, y, paint);
					paint.setAlpha(255);
				}
				if (this.isDown == true && this.selectImgs[SELECT_DOWN] != null) {
					paint.setAlpha(this.selectAlphas[SELECT_DOWN]);
					int x = this.getX() - (this.selectImgs[SELECT_DOWN].getWidth() / 2);
					int y = this.getY() + (this.getBaseImageHeight() / 2) - this.selectImgs[SELECT_DOWN].getHeight();
					canvas.drawBitmap(this.selectImgs[SELECT_DOWN], x, y, paint);
					paint.setAlpha(255);
				}
				if (this.isLeft == true && this.selectImgs[SELECT_LEFT] != null) {
					paint.setAlpha(this.selectAlphas[SELECT_LEFT]);
					int x = this.getX() - (this.getBaseImageWidth() / 2);
					int y = this.getY() - (this.selectImgs[SELECT_LEFT].getHeight() / 2);
					canvas.drawBitmap(this.selectImgs[SELECT_LEFT], x, y, paint);
					paint.setAlpha(255);
				}
				if (this.isRight == true && this.selectImgs[SELECT_RIGHT] != null) {
					paint.setAlpha(this.selectAlphas[SELECT_RIGHT]);
					int x = this.getX() + (this.getBaseImageWidth() / 2) - this.selectImgs[SELECT_RIGHT].getWidth();
					int y = this.getY() - (this.selectImgs[SELECT_RIGHT].getHeight() / 2);
					canvas.drawBitmap(this.selectImgs[SELECT_RIGHT], x, y, paint);
					paint.setAlpha(255);
				}
			}

			// The none overlay is drawn when every direction is either not held or marked to skip.
			// When the stick is idle it always appears, and with UP held and skip set for UP it is
			// drawn on top of the up overlay.
			if ((this.selectNoneSkipDirect[SELECT_UP] == true || this.isUp == false) &&
					(this.selectNoneSkipDirect[SELECT_DOWN] == true || this.isDown == false) &&
					(this.selectNoneSkipDirect[SELECT_LEFT] == true || this.isLeft == false) &&
					(this.selectNoneSkipDirect[SELECT_RIGHT] == true || this.isRight == false)) {
				// 何も選択されていない
				if (this.selectImgs[SELECT_NONE] != null) {
					paint.setAlpha(this.selectAlphas[SELECT_NONE]);
					int x = this.getX() - (this.selectImgs[SELECT_NONE].getWidth() / 2);
					int y = this.getY() - (this.selectImgs[SELECT_NONE].getHeight() / 2);
					canvas.drawBitmap(this.selectImgs[SELECT_NONE], x, y, paint);
					paint.setAlpha(255);
				}
			}
		}
	}
}
