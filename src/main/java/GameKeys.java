/*
 * Maps raw key codes to game actions and keeps the keys now held as bits of the shared heldKeys
 * mask. The constructor fills the direction, fire and soft-key codes. Until it runs they stay 0,
 * so the is* tests match only the numeric keypad keys. Press handlers call addKeyMask and release
 * handlers call removeKeyMask with the same code. All state is static, so one mapping serves the
 * whole program.
 */
import javax.microedition.lcdui.Canvas;

public final class GameKeys {

	private static int keyUp;
	private static int keyDown;
	private static int keyLeft;
	private static int keyRight;
	private static int keyFire;
	private static int softKeyLeft;
	private static int softKeyRight;
	/**
	 * Bits 0, 1, 3, 4 and 5 hold up, down, left, right and fire. Bits 6 to 15 hold digits 0 to 9,
	 * and bits 16 to 19 hold star, pound and the left and right soft keys.
	 */
	public static int heldKeys;

	static {
		GameKeys.keyUp = 0;
		GameKeys.keyDown = 0;
		GameKeys.keyLeft = 0;
		GameKeys.keyRight = 0;
		GameKeys.keyFire = 0;
		GameKeys.softKeyLeft = 0;
		GameKeys.softKeyRight = 0;
		GameKeys.heldKeys = 0;
	}

	public GameKeys(Canvas canvas) throws IllegalArgumentException {
		if (canvas == null) {

			throw new IllegalArgumentException("n");
		}
		// Fixed negative codes are used for the directions, fire and soft keys; the canvas
		// argument is only checked for null.
		GameKeys.softKeyLeft = -6;
		GameKeys.softKeyRight = -7;
		GameKeys.keyUp = -1;
		GameKeys.keyDown = -2;
		GameKeys.keyLeft = -3;
		GameKeys.keyRight = -4;
		GameKeys.keyFire = -5;
	}

	public static final boolean isUp(final int key) {
		// The key != 0 test stops a zero code from matching a field that still holds its initial
		// 0.
		return key != 0 && (key == GameKeys.keyUp || key == Canvas.KEY_NUM2);
	}

	public static final boolean isDown(final int key) {
		return key != 0 && (key == GameKeys.keyDown || key == Canvas.KEY_NUM8);
	}

	public static final boolean isLeft(final int key) {
		return key != 0 && (key == GameKeys.keyLeft || key == Canvas.KEY_NUM4);
	}

	public static final boolean isRight(final int key) {
		return key != 0 && (key == GameKeys.keyRight || key == Canvas.KEY_NUM6);
	}

	public static final boolean isFire(final int key) {
		return key != 0 && (key == GameKeys.keyFire || key == Canvas.KEY_NUM5);
	}

	public static final boolean isSoftLeft(final int key) {
		return key != 0 && key == GameKeys.softKeyLeft;
	}

	public static final boolean isSoftRight(final int key) {
		return key != 0 && key == GameKeys.softKeyRight;
	}

	public static final boolean hasFireKey() {
		return GameKeys.keyFire != 0;
	}

	public static final int getFireKey() {
		return GameKeys.keyFire;
	}

	public static final int addKeyMask(final int key) {
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			// Shift binds looser than addition, so this is 2 << (5 + digit): KEY_NUM0 sets 64 and
			// KEY_NUM9 sets 32768.
			GameKeys.heldKeys |= 2 << 5 + (key - Canvas.KEY_NUM0);
		} else if (key == Canvas.KEY_STAR) {
			GameKeys.heldKeys |= 65536;
		} else if (key == Canvas.KEY_POUND) {
			GameKeys.heldKeys |= 131072;
		} else if (key == GameKeys.softKeyLeft) {
			GameKeys.heldKeys |= 262144;
		} else if (key == GameKeys.softKeyRight) {
			GameKeys.heldKeys |= 524288;
		}
		// This runs after the first chain, so a keypad key also sets its action bit: KEY_NUM5 sets
		// 2048 and 32, giving 2080.
		if (isFire(key)) {
			GameKeys.heldKeys |= 32;
		} else if (isLeft(key)) {
			GameKeys.heldKeys |= 8;
		} else if (isRight(key)) {
			GameKeys.heldKeys |= 16;
		} else if (isUp(key)) {
			GameKeys.heldKeys |= 1;
		} else if (isDown(key)) {
			GameKeys.heldKeys |= 2;
		}
		return GameKeys.heldKeys;
	}

	public static final int removeKeyMask(final int key) {
		if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
			// Clears exactly the bit that addKeyMask set for the same code; each constant below is
			// the complement of the matching value there.
			GameKeys.heldKeys &= ~(2 << 5 + (key - Canvas.KEY_NUM0));
		} else if (key == Canvas.KEY_STAR) {
			GameKeys.heldKeys &= 0xFFFEFFFF;
		} else if (key == Canvas.KEY_POUND) {
			GameKeys.heldKeys &= 0xFFFDFFFF;
		} else if (key == GameKeys.softKeyLeft) {
			GameKeys.heldKeys &= 0xFFFBFFFF;
		} else if (key == GameKeys.softKeyRight) {
			GameKeys.heldKeys &= 0xFFF7FFFF;
		}
		if (isFire(key)) {
			GameKeys.heldKeys &= 0xFFFFFFDF;
		} else if (isLeft(key)) {
			GameKeys.heldKeys &= 0xFFFFFFF7;
		} else if (isRight(key)) {
			GameKeys.heldKeys &= 0xFFFFFFEF;
		} else if (isUp(key)) {
			GameKeys.heldKeys &= 0xFFFFFFFE;
		} else if (isDown(key)) {
			GameKeys.heldKeys &= 0xFFFFFFFD;
		}
		return GameKeys.heldKeys;
	}
}
