/*
 * Keeps one process-wide edition code and answers every edition question by comparing against it.
 * setEdition replaces the code, and until it is called the code is 300. Codes fall in families by
 * hundreds, 1xx, 2xx and 3xx, plus 999, and the lookups turn the code into a version name, a
 * version group, a feedback string resource, a start page link, an analytics tracking id and a
 * store link, each with a fallback for codes it does not list.
 */
package jp.velberia.kmsplus;

import android.content.Context;

public class EditionConfig {
	public static final int EDITION_100 = 100;
	
	public static final int EDITION_101 = 101;
	
	public static final int EDITION_102 = 102;
	
	public static final int EDITION_103 = 103;
	
	public static final int EDITION_104 = 104;

	public static final int EDITION_105 = 105;

	public static final int EDITION_106 = 106;
	
	public static final int EDITION_107 = 107;

	public static final int EDITION_108 = 108;
	
	public static final int EDITION_200 = 200;
	
	public static final int EDITION_201 = 201;
	
	public static final int EDITION_202 = 202;
	
	public static final int EDITION_203 = 203;
	
	public static final int EDITION_204 = 204;

	public static final int EDITION_205 = 205;
	
	public static final int EDITION_206 = 206;
	
	public static final int EDITION_207 = 207;
	
	public static final int EDITION_208 = 208;

	public static final int EDITION_209 = 209;
	
	public static final int EDITION_210 = 210;
	
	public static final int EDITION_211 = 211;
	
	public static final int EDITION_212 = 212;

	public static final int EDITION_213 = 213;
	
	public static final int EDITION_214 = 214;
	
	public static final int EDITION_215 = 215;

	public static final int EDITION_216 = 216;

	public static final int EDITION_217 = 217;
	
	public static final int EDITION_218 = 218;
	
	public static final int EDITION_219 = 219;

	public static final int EDITION_220 = 220;

	public static final int EDITION_221 = 221;

	public static final int EDITION_222 = 222;

	public static final int EDITION_223 = 223;

	public static final int EDITION_224 = 224;

	public static final int EDITION_225 = 225;
	
	public static final int EDITION_226 = 226;

	public static final int EDITION_227 = 227;

	public static final int EDITION_228 = 228;

	public static final int EDITION_229 = 229;

	public static final int EDITION_230 = 230;

	public static final int EDITION_231 = 231;

	public static final int EDITION_232 = 232;

	public static final int EDITION_233 = 233;

	public static final int EDITION_310 = 310;

	public static final int EDITION_320 = 320;

	public static final int EDITION_321 = 321;

	public static final int EDITION_300 = 300;

	/**
	 * Private, yet still reachable through setEdition(999) and isEdition999.
	 */
	private static final int EDITION_999 = 999;
	
	/**
	 * Public and mutable: any class may read or assign it directly, and every check reads it at
	 * call time, so answers change as soon as it does.
	 */
	public static int edition = EDITION_300;

	public static void setEdition(int editionValue){
		// Accepts any int unchecked; a code with no constant simply meets the fallback in each
		// lookup.
		edition = editionValue;
	}
	
	public static class VersionInfo {
		
		public static String getVersionName() {
			switch (edition) {
				case EDITION_100:
					return "1.4";
				case EDITION_101:
					return "1.4.1";
				case EDITION_102:
					return "1.4.2";
				case EDITION_103:
					return "1.4.3";
				case EDITION_104:
					return "1.4.4";
				case EDITION_105:
					return "1.4.5";
				case EDITION_106:
					return "1.4.6";
				case EDITION_107:
					return "1.4.7";	
				case EDITION_108:
					return "1.4.8";
				case EDITION_200:
					return "1.5";
				case EDITION_201:
					return "1.5.1";
				case EDITION_202:
					return "1.5.2";
				case EDITION_203:
					return "1.5.3";
				case EDITION_204:
					return "1.5.4";
				case EDITION_205:
					return "1.5.5";
				case EDITION_206:
					return "1.5.6";
				case EDITION_207:
					return "1.5.7";
				case EDITION_208:
					return "1.5.8";
				case EDITION_209:
					return "1.5.9";
				case EDITION_210:
					return "1.5.7.1";
				case EDITION_211:
					return "1.5.7.2";
				case EDITION_212:
					return "1.5.7.3";
				case EDITION_213:
					return "1.5.7.4";
				case EDITION_214:
					return "1.5.7.5";
				case EDITION_215:
					return "1.5.10";
				case EDITION_216:
					return "1.5.11";
				case EDITION_217:
					return "1.5.12";
				case EDITION_218:
					return "1.5.13";
				case EDITION_219:
					return "1.5.14";
				case EDITION_220:
					return "1.5.15";	
				case EDITION_221:
					return "1.5.16";	
				case EDITION_222:
					return "1.5.17";	
				case EDITION_223:
					return "1.5.18";	
				case EDITION_224:
					return "1.5.19";	
				case EDITION_225:
					return "1.5.20";	
				case EDITION_226:
					return "1.5.21";	
				case EDITION_227:
					return "1.5.22";	
				case EDITION_228:
					return "1.5.23";	
				case EDITION_229:
					return "1.5.24";	
				case EDITION_230:
					return "1.5.25";	
				case EDITION_231:
					return "1.5.26";	
				case EDITION_232:
					return "1.5.27";	
				case EDITION_233:
					return "1.5.28";	
				case EDITION_321:
					return "1.3.1";
				case EDITION_999:
					return "9.9.9";
				case EDITION_300:
				default:
					return "1.3";
			}
		}

		/**
		 * Groups by family: 100 to 108 give 100, 200 to 233 give 200, 300 and 321 give 300. Codes
		 * without a case, 310 and 320 among them, leave the switch and reach the final return, so
		 * they also get 300.
		 */
		public static String getVersionGroup() {
			switch (edition) {
				case EDITION_100:
				case EDITION_101:
				case EDITION_102:
				case EDITION_103:
				case EDITION_104:
				case EDITION_105:
				case EDITION_106:
				case EDITION_107:
				case EDITION_108:
					return "100";
				case EDITION_200:
				case EDITION_201:
				case EDITION_202:
				case EDITION_203:
				case EDITION_204:
				case EDITION_205:
				case EDITION_206:
				case EDITION_207:
				case EDITION_208:
				case EDITION_209:
				case EDITION_210:
				case EDITION_211:
				case EDITION_212:
				case EDITION_213:
				case EDITION_214:
				case EDITION_215:
				case EDITION_216:
				case EDITION_217:
				case EDITION_218:
				case EDITION_219:
				case EDITION_220:
				case EDITION_221:
				case EDITION_222:
				case EDITION_223:
				case EDITION_224:
				case EDITION_225:
				case EDITION_226:
				case EDITION_227:
				case EDITION_228:
				case EDITION_229:
				case EDITION_230:
				case EDITION_231:
				case EDITION_232:
				case EDITION_233:
					return "200";
				case EDITION_300:
				case EDITION_321:
					return "300";
				case EDITION_999:
					return "999";
			}
			return "300";
		}
		
	}

	public static boolean isUnrestricted() {
		// False only for 300, 310 and 320; true for every other code, including 321.
		return !(isPrimaryEdition() || isEdition310() || isEdition320());
	}

	/**
	 * Editions without the version row in the settings: 310 and 320.
	 */
	public static boolean isSpecialEdition() {
		return isEdition310() || isEdition320();
	}

	public static boolean isPrimaryEdition() {
		return isEdition(EDITION_300);
	}

	public static boolean isMainEdition() {
		// Unlike isPrimaryEdition, this also counts 321.
		return isEdition(EDITION_300) || isEdition(EDITION_321);
	}

	private static boolean isEdition(int e) {
		// Plain equality against the current code; the single-edition checks below go through it.
		return edition == e;
	}

	public static boolean isEdition104() {
		return isEdition(EDITION_104);
	}

	public static boolean isEdition102() {
		return isEdition(EDITION_102);
	}

	public static boolean isEdition103() {
		return isEdition(EDITION_103);
	}

	public static boolean isEdition100s() {
		// Covers the whole range 100 to 199, not only the listed constants.
		return edition >= EDITION_100 && edition < EDITION_200;
	}

	public static boolean isEdition101() {
		return isEdition(EDITION_101);
	}

	public static boolean isDefaultEdition() {
		// Returns the same answer as isPrimaryEdition, so it is true only for 300.
		return isPrimaryEdition();
	}

	public static boolean isEdition200sExcept215() {
		// True for 200 to 299 except 215, a range that also holds codes with no constant.
		return edition >= EDITION_200 && edition < EDITION_300 && edition != EDITION_215;
	}

	public static int getFeedbackStringId(Context context) {
		// Shadows the static field, which is why the checks below name EditionConfig.edition in
		// full.
		int edition;
		// Picks the suffix of the resource name: any 1xx code uses 100, any 2xx uses 200, 321 uses
		// 300, and every other code uses itself. Edition 215 thus looks up
		// app_feedback_formate_200, and 310 looks up app_feedback_formate_310.
		if (isEdition100s()) {
			edition = 100;
		} else if (EditionConfig.edition >= EDITION_200 && EditionConfig.edition < EDITION_300) {
			edition = 200;
		} else if (isEdition321()) {
			edition = 300;
		} else {
			edition = EditionConfig.edition;
		}
		// getIdentifier returns 0 when the package has no string of that name.
		return context.getResources().getIdentifier(
				"app_feedback_formate_" + edition, "string",
				context.getPackageName());
	}

	public static boolean isEdition101Or102() {
		return isEdition101() || isEdition102();
	}

	public static boolean isEdition216() {
		return isEdition(EDITION_216);
	}

	public static boolean isEdition300() {
		return isEdition(EDITION_300);
	}

	public static boolean isEdition106() {
		return isEdition(EDITION_106);
	}

	public static boolean isEdition201() {
		return isEdition(EDITION_201);
	}

	public static boolean isEdition204() {
		return isEdition(EDITION_204);
	}

	public static boolean isEdition215() {
		return isEdition(EDITION_215);

	}

	/**
	 * The context is read only to build the link for 102.
	 */
	public static String getStartUrl(Context context) {
		// The first group includes default, so 100, 103 and every code without a case of its own,
		// such as 105, 108 or any 2xx or 3xx code, share the first link.
		switch (edition) {
			case EDITION_100:
			case EDITION_103:
			default:
				return "http://portal-a.example/start";
			case EDITION_101:
				return "http://portal-a.example/start";
			case EDITION_102:
				// Only 102 adds a query value, the phone number from AppUtils, to its link.
				return "http://partner-c.example/addin.php?soft=kms&no="
						+ AppUtils.getPhoneNumber(context);
			case EDITION_107:
				return "http://portal-b.example/start";
			case EDITION_104:
				return "http://partner-d.example/video/customer/index.php";
			case EDITION_106:
				return "http://partner-e.example/start/";
		}

	}

	public static String getAnalyticsId() {
		// Each listed code returns the tracking id carrying its own number; 999 and any unlisted
		// code fall to the default, the same id as 300.
		switch (edition) {
			case EDITION_200:
				return "GA_TRACKING_ID_200";
			case EDITION_202:
				return "GA_TRACKING_ID_202";
			case EDITION_203:
				return "GA_TRACKING_ID_203";
			case EDITION_204:
				return "GA_TRACKING_ID_204";
			case EDITION_205:
				return "GA_TRACKING_ID_205";
			case EDITION_206:
				return "GA_TRACKING_ID_206";
			case EDITION_207:
				return "GA_TRACKING_ID_207";
			case EDITION_208:
				return "GA_TRACKING_ID_208";
			case EDITION_209:
				return "GA_TRACKING_ID_209";
			case EDITION_210:
				return "GA_TRACKING_ID_210";
			case EDITION_211:
				return "GA_TRACKING_ID_211";
			case EDITION_212:
				return "GA_TRACKING_ID_212";
			case EDITION_213:
				return "GA_TRACKING_ID_213";
			case EDITION_214:
				return "GA_TRACKING_ID_214";
			case EDITION_215:
				return "GA_TRACKING_ID_215";
			case EDITION_216:
				return "GA_TRACKING_ID_216";
			case EDITION_217:
				return "GA_TRACKING_ID_217";
			case EDITION_218:
				return "GA_TRACKING_ID_218";
			case EDITION_219:
				return "GA_TRACKING_ID_219";
			case EDITION_220:
				return "GA_TRACKING_ID_220";
			case EDITION_221:
				return "GA_TRACKING_ID_221";
			case EDITION_222:
				return "GA_TRACKING_ID_222";
			case EDITION_223:
				return "GA_TRACKING_ID_223";
			case EDITION_224:
				return "GA_TRACKING_ID_224";
			case EDITION_225:
				return "GA_TRACKING_ID_225";
			case EDITION_226:
				return "GA_TRACKING_ID_226";
			case EDITION_227:
				return "GA_TRACKING_ID_227";
			case EDITION_228:
				return "GA_TRACKING_ID_228";
			case EDITION_229:
				return "GA_TRACKING_ID_229";
			case EDITION_230:
				return "GA_TRACKING_ID_230";
			case EDITION_231:
				return "GA_TRACKING_ID_231";
			case EDITION_232:
				return "GA_TRACKING_ID_232";
			case EDITION_233:
				return "GA_TRACKING_ID_233";
			case EDITION_320:
				return "GA_TRACKING_ID_320";
			case EDITION_321:
				return "GA_TRACKING_ID_321";
			case EDITION_100:
				return "GA_TRACKING_ID_100";
			case EDITION_300:
				return "GA_TRACKING_ID_300";
			case EDITION_310:
				return "GA_TRACKING_ID_310";
			case EDITION_101:
				return "GA_TRACKING_ID_101";
			case EDITION_102:
				return "GA_TRACKING_ID_102";
			case EDITION_103:
				return "GA_TRACKING_ID_103";
			case EDITION_104:
				return "GA_TRACKING_ID_104";
			case EDITION_105:
				return "GA_TRACKING_ID_105";
			case EDITION_106:
				return "GA_TRACKING_ID_106";
			case EDITION_107:
				return "GA_TRACKING_ID_107";
			case EDITION_108:
				return "GA_TRACKING_ID_108";
			case EDITION_201:
				return "GA_TRACKING_ID_201";
			default:
				return "GA_TRACKING_ID_300";
		}

	}

	public static boolean isEdition107() {
		return isEdition(EDITION_107);
	}

	public static boolean isEdition108Alt() {
		// Same check as isEdition108.
		return isEdition(EDITION_108);
	}
	public static boolean isEdition108() {
		return isEdition(EDITION_108);
	}

	public static boolean isEdition202() {
		return isEdition(EDITION_202);
	}

	public static boolean isEdition320() {
		return isEdition(EDITION_320);
	}

	public static boolean isEdition321() {
		return isEdition(EDITION_321);
	}

	public static boolean isEdition310() {
		return isEdition(EDITION_310);
	}

	public static boolean isEdition999() {
		return isEdition(EDITION_999);
	}

	public static String getPlayStoreUrl() {
		// 310 has its own store link; 320, 321, every 1xx constant and every 2xx constant return
		// the empty string; 300, 999 and any other code take the default link.
		String url =  "";
		switch (edition) {
			case EDITION_310:
				url = "https://play.google.com/store/apps/details?id=com.ikingsoftjp.mguard";
				break;
			case EDITION_320:
				url = "";
				break;
			case EDITION_321:
				url = "";
				break;
			case EDITION_100:
			case EDITION_101:
			case EDITION_102:
			case EDITION_103:
			case EDITION_104:
			case EDITION_105:
			case EDITION_106:
			case EDITION_107:
			case EDITION_108:
				url = "";
				break;
			case EDITION_200:
			case EDITION_201:
			case EDITION_202:
			case EDITION_203:
			case EDITION_204:
			case EDITION_205:
			case EDITION_206:
			case EDITION_207:
			case EDITION_208:
			case EDITION_209:
			case EDITION_210:
			case EDITION_211:
			case EDITION_212:
			case EDITION_213:
			case EDITION_214:
			case EDITION_215:
			case EDITION_216:
			case EDITION_217:
			case EDITION_218:
			case EDITION_219:
			case EDITION_220:
			case EDITION_221:
			case EDITION_222:
			case EDITION_223:
			case EDITION_224:
			case EDITION_225:
			case EDITION_226:
			case EDITION_227:
			case EDITION_228:
			case EDITION_229:
			case EDITION_230:
			case EDITION_231:
			case EDITION_232:
			case EDITION_233:
				url = "";
				break;
			default:
				url = "https://play.google.com/store/apps/details?id=com.ikingsoftjp.mguardpro";
				break;
		}
		return url;
	}
}
