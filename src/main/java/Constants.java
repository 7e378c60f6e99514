/**
 * Declares constants: screen state codes, colors, image slot indices, text and soft-key keys,
 * record store settings, the splash delay and soft-key layout sizes.
 */
public interface Constants {
	// Game Screen State
	public static final int ST_LOAD = 0;	
	public static final int ST_SPLASH = 1;
	public static final int ST_LANGUAGE_SELECT = 2;
	public static final int ST_MENU = 3;
	public static final int ST_MORE_GAMES = 4;
	public static final int ST_ABOUT = 5;

	// Other States
	public static final int ST_EXIT = 100;
	public static final int ST_LAUNCH_GAME = 200;
	public static final int ST_EMPTY = 300;
	
	// Color
	public static final int COL_WHITE = 0xFFFFFF;
	public static final int COL_BLACK = 0x000000;

	// Image indices
	public static final int IMAGE_LOGO = 0;
	public static final int IMAGE_DDQ = 1;
	public static final int IMAGE_DPD = 2;
	public static final int IMAGE_DUCK1 = 3;
	public static final int IMAGE_GRASS = 4;
	public static final int IMAGE_LEFT_ARROW = 5;
	public static final int IMAGE_RIGHT_ARROW = 6;
	/**
	 * Title box pieces take slots 7 to 14 and the matching shadow pieces 15 to 22, in the same
	 * suffix order.
	 */
	public static final int IMAGE_TITLE_BOX_LT = 7;
	public static final int IMAGE_TITLE_BOX_HT = 8;
	public static final int IMAGE_TITLE_BOX_RT = 9;
	public static final int IMAGE_TITLE_BOX_RV = 10;
	public static final int IMAGE_TITLE_BOX_RB = 11;
	public static final int IMAGE_TITLE_BOX_HB = 12;
	public static final int IMAGE_TITLE_BOX_LB = 13;
	public static final int IMAGE_TITLE_BOX_LV = 14;
	public static final int IMAGE_SHADOW_LT = 15;
	public static final int IMAGE_SHADOW_HT = 16;
	public static final int IMAGE_SHADOW_RT = 17;
	public static final int IMAGE_SHADOW_RV = 18;
	public static final int IMAGE_SHADOW_RB = 19;
	public static final int IMAGE_SHADOW_HB = 20;
	public static final int IMAGE_SHADOW_LB = 21;
	public static final int IMAGE_SHADOW_LV = 22;
	public static final int IMAGE_MORE_GAMES = 23;
	public static final int IMAGE_ABOUT = 24;
	
	
	/**
	 * One more than the last image index, 24, so an array of this length has a slot for each image
	 * constant.
	 */
	public static final int MAX_IMAGE = 25;
	
	public static final int TEXT_MENU_ABOUT = 0;
	public static final int TEXT_MENU_MORE_GAMES = 1;
	
	/**
	 * The two name keys are consecutive, 0xFFFF and 0x10000, and the soft-key and message keys
	 * below sit in the same high range, far above the menu text keys 0 and 1.
	 */
	public static final int TEXT_NAME_DDQD = 0x10000 - 1;
	public static final int TEXT_NAME_DPD = 0x10000;
	
	public static final int SOFTKEY_OK = 0x1FFFE;
	public static final int SOFTKEY_BACK = 0x1FFFF;
	public static final int SOFTKEY_EXIT = 0x20000;
	
	public static final int TEXT_MSG_ABOUT = 0x2FFFD;

	public static final String RECORD_STORE_NAME = "Donald_Selection_V1";
	public static final int RECORD_STORE_SIZE = 1024;
	
	public static final int SPLASH_DELAY = 3000;
	
	public static final int SOFTKEY_HEIGHT = 24;
	public static final int SOFTKEY_LEFT = -6;
	public static final int SOFTKEY_RIGHT = -7;
	
	public static final int SOFTKEY_HPAD = 3;
	public static final int SOFTKEY_VPAD = 3;
}
