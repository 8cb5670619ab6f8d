/*
 * Keeps the exam state as an int in the private "phonesafe" preferences under "exam_state"; reads
 * return 3 until a state is saved, and writes commit synchronously.
 */
package jp.velberia.kmsplus.exam;

import android.content.Context;
import android.content.SharedPreferences;

public class ExamStateStore {
	public static int getExamState(Context context) {
		return context.getSharedPreferences("phonesafe", Context.MODE_PRIVATE)
				.getInt("exam_state", 3);
	}

	public static void saveExamState(Context context, int state) {
		SharedPreferences.Editor editor = context.getSharedPreferences("phonesafe",
				Context.MODE_PRIVATE).edit();
		editor.putInt("exam_state", state);
		editor.commit();
	}
}
