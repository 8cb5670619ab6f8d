/*
 * Describes one file found by a scan: its name, path, size, a delete mark and a kind. classify
 * sets the kind from an extension by looking it up in four static lists, which the static block
 * fills once when the class loads. Apk is tested first, then documents, audio, video and images,
 * and the first match wins. For example, classify("MP4") lowercases the value to "mp4", which is
 * not in the document or audio lists, so the kind becomes Video. An extension found in no list
 * leaves Unknow.
 */
package jp.velberia.kmsplus.clear;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class FileEntry {
	/**
	 * FileScanner's DeleteTask deletes only the entries with this flag set.
	 */
	public boolean toDelete;
	/**
	 * Stays Unknow when classify is never called or gets an empty or null extension.
	 */
	public FileKind kind = FileKind.Unknow;
	public String name;
	public long size;
	public String path;
	/**
	 * Shared by every entry and exposed as public static fields. They are filled once and read by
	 * each kindOf call.
	 */
	public static List<String> documentExts;
	public static List<String> videoExts;
	public static List<String> audioExts;
	public static List<String> imageExts;

	public static enum FileKind {
		Apk, Video, Audio, Pic, Text, Unknow
	}

	static {
		initDocumentExts();
		initVideoExts();
		initAudioExts();
		initImageExts();
	}

	public FileEntry() {
	}

	private static void initDocumentExts() {
		// The null guard makes each initializer fill its list only once, even if called again.
		if (documentExts == null) {
			documentExts = new ArrayList<String>();
			documentExts.add("txt");
			documentExts.add("css");
			documentExts.add("htm");
			documentExts.add("html");
			documentExts.add("asc");
			documentExts.add("diff");
			documentExts.add("rtx");
			documentExts.add("rtf");
			documentExts.add("xml");
			documentExts.add("vcs");
			documentExts.add("cls");
			documentExts.add("java");
			documentExts.add("cpp");
			documentExts.add("vcf");
			documentExts.add("pdf");
			documentExts.add("doc");
			documentExts.add("docx");
			documentExts.add("dotx");
			documentExts.add("wps");
			documentExts.add("wpt");
			documentExts.add("dot");
			documentExts.add("docm");
			documentExts.add("dotm");
			documentExts.add("mht");
			documentExts.add("mhtml");
			documentExts.add("et");
			documentExts.add("ett");
			documentExts.add("xls");
			documentExts.add("xlsx");
			documentExts.add("xlt");
			documentExts.add("xlsm");
			documentExts.add("xltx");
			documentExts.add("csv");
			documentExts.add("dps");
			documentExts.add("dpt");
			documentExts.add("ppt");
			documentExts.add("pptx");
			documentExts.add("pot");
			documentExts.add("potx");
			documentExts.add("pps");
			documentExts.add("ppsx");
			documentExts.add("wpd");
		}
	}

	/**
	 * Expects a non-null, lowercase extension; classify supplies both. The order of the tests
	 * decides which kind wins.
	 */
	private FileKind kindOf(String ext) {
		// Tested on its own because no list holds "apk".
		if (ext.equals("apk")) {
			return FileKind.Apk;
		}
		if (documentExts.contains(ext)) {
			return FileKind.Text;
		} else if (audioExts.contains(ext)) {
			return FileKind.Audio;
		} else if (videoExts.contains(ext)) {
			return FileKind.Video;
		} else if (imageExts.contains(ext)) {
			return FileKind.Pic;
		}
		return FileKind.Unknow;
	}

	private static void initVideoExts() {
		if (videoExts == null) {
			videoExts = new ArrayList<String>();
			videoExts.add("dif");
			videoExts.add("drc");
			videoExts.add("dsm");
			videoExts.add("dsv");
			videoExts.add("dsa");
			videoExts.add("dss");
			videoExts.add("dv");
			videoExts.add("vob");
			videoExts.add("ifo");
			videoExts.add("d2v");
			videoExts.add("flv");
			videoExts.add("fli");
			videoExts.add("flc");
			videoExts.add("flic");
			videoExts.add("ivf");
			videoExts.add("mkv");
			videoExts.add("mpg");
			videoExts.add("mpeg");
			videoExts.add("mpe");
			videoExts.add("m1v");
			videoExts.add("m2v");
			videoExts.add("mpv2");
			videoExts.add("mp2v");
			videoExts.add("ts");
			videoExts.add("tp");
			videoExts.add("tpr");
			videoExts.add("pva");
			videoExts.add("pss");
			videoExts.add("mp4");
			videoExts.add("m4v");
			videoExts.add("m4p");
			videoExts.add("m4b");
			videoExts.add("m4v");
			videoExts.add("3gp");
			videoExts.add("3gpp");
			videoExts.add("3g2");
			videoExts.add("3gp2");
			videoExts.add("ogm");
			videoExts.add("mov");
			videoExts.add("qt");
			videoExts.add("amr");
			videoExts.add("ratdvd");
			videoExts.add("rt");
			videoExts.add("rp");
			videoExts.add("smi");
			videoExts.add("smil");
			videoExts.add("rm");
			videoExts.add("ram");
			videoExts.add("rmvb");
			videoExts.add("rpm");
			videoExts.add("roq");
			videoExts.add("swf");
			videoExts.add("smk");
			videoExts.add("bik");
			videoExts.add("wmv");
			videoExts.add("wmp");
			videoExts.add("wm");
			videoExts.add("asf");
			videoExts.add("avi");
			videoExts.add("asx");
			videoExts.add("m3u");
			videoExts.add("pls");
			videoExts.add("wvx");
			videoExts.add("wax");
			videoExts.add("wmx");
			videoExts.add("mpcpl");
			videoExts.add("movie");
		}
	}

	private static void initAudioExts() {
		if (audioExts == null) {
			audioExts = new ArrayList<String>();
			audioExts.add("mp3");
			audioExts.add("wav");
			audioExts.add("wma");
			audioExts.add("ra");
			audioExts.add("ogg");
			audioExts.add("mpc");
			audioExts.add("m4a");
			audioExts.add("aac");
			audioExts.add("mpa");
			audioExts.add("mp2");
			audioExts.add("m1a");
			audioExts.add("m2a");
			audioExts.add("mid");
			audioExts.add("midi");
			audioExts.add("rmi");
			audioExts.add("mka");
			audioExts.add("ac3");
			audioExts.add("dts");
			audioExts.add("cda");
			audioExts.add("au");
			audioExts.add("snd");
			audioExts.add("aif");
			audioExts.add("aifc");
			audioExts.add("aiff");
		}
	}

	private static void initImageExts() {
		if (imageExts == null) {
			imageExts = new ArrayList<String>();
			imageExts.add("bmp");
			imageExts.add("gif");
			imageExts.add("ico");
			imageExts.add("jpeg");
			imageExts.add("jpg");
			imageExts.add("png");
			imageExts.add("tiff");
			imageExts.add("pcx");
			imageExts.add("tga");
			imageExts.add("exif");
			imageExts.add("fpx");
			imageExts.add("svg");
			imageExts.add("psd");
			imageExts.add("cdr");
			imageExts.add("pcd");
			imageExts.add("dxf");
			imageExts.add("ufo");
			imageExts.add("eps");
			imageExts.add("ai");
			imageExts.add("raw");
		}
	}

	/**
	 * Returns early on null or empty input, keeping the current kind. Lowercasing first means, for
	 * example, "JPG" maps to Pic.
	 */
	public void classify(String ext) {
		if (TextUtils.isEmpty(ext)) {
			return;
		}
		kind = kindOf(ext.toLowerCase());
	}
}
