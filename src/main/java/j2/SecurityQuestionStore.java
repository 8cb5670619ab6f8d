package j2;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * Keeps the security questions and answers in "securityquestion.db".
 */
public class SecurityQuestionStore extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    public SecurityQuestionStore(Context context) {
        super(context, "securityquestion.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE question (_id INTEGER PRIMARY KEY AUTOINCREMENT, question TEXT, answer TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open() {
        db = getWritableDatabase();
    }

    public void reset() {
        db.delete("question", null, null);
    }

    public boolean save(SecurityQuestion question) {
        ContentValues values = new ContentValues();
        values.put("question", question.getQuestion());
        values.put("answer", question.getAnswer());
        return db.insert("question", null, values) != -1;
    }

    public ArrayList<SecurityQuestion> getQuestions() {
        ArrayList<SecurityQuestion> questions = new ArrayList<SecurityQuestion>();
        Cursor cursor = getReadableDatabase().query("question", new String[]{"question", "answer"},
                null, null, null, null, "_id");
        while (cursor.moveToNext()) {
            questions.add(new SecurityQuestion(cursor.getString(0), cursor.getString(1)));
        }
        cursor.close();
        return questions;
    }
}
