import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.Vector;

/**
 * Build step: turns every pack source &lt;source&gt;/&lt;name&gt;.txt into the pack file
 * &lt;output&gt;/&lt;name&gt; (a directory &lt;source&gt;/&lt;name&gt; of .txt parts works too), in the container layout that Clock reads (Clock.writePack). The text
 * format is described in tools/SPEC.md. Arguments: source dir, output dir; a missing source
 * dir builds nothing.
 */
public final class PackBuilder {
	private final String file;
	private final BufferedReader in;
	private int lineNo;
	private final ArrayList<ByteArrayOutputStream> entries = new ArrayList<ByteArrayOutputStream>();
	private final ArrayList<Integer> types = new ArrayList<Integer>();
	private ByteArrayOutputStream current;
	/** Text id -> text, from a "strings" section. */
	private final TreeMap<Integer, String> strings = new TreeMap<Integer, String>();

	public static void main(String[] args) throws IOException {
		File[] sources = new File(args[0]).listFiles();
		if (sources == null)
			return;
		File out = new File(args[1]);
		out.mkdirs();
		for (int i = 0; i < sources.length; i++) {
			String name = sources[i].getName();
			if (!name.endsWith(".txt") && !sources[i].isDirectory())
				continue;
			byte[] pack = new PackBuilder(sources[i]).build();
			FileOutputStream o = new FileOutputStream(new File(out, name.replaceFirst("\\.txt$", "")));
			o.write(pack);
			o.close();
		}
	}

	/** A pack's source is one file, or a directory whose .txt files are read in name order. */
	private PackBuilder(File source) throws IOException {
		file = source.getPath();
		Vector<InputStream> parts = new Vector<InputStream>();
		String[] names = source.isDirectory() ? source.list() : new String[] {""};
		Arrays.sort(names);
		for (int i = 0; i < names.length; i++)
			if (names[i].length() == 0 || names[i].endsWith(".txt")) {
				parts.add(new FileInputStream(names[i].length() == 0 ? source : new File(source, names[i])));
				parts.add(new ByteArrayInputStream(new byte[] {'\n'}));
			}
		in = new BufferedReader(new InputStreamReader(new SequenceInputStream(parts.elements()), "UTF-8"));
	}

	private byte[] build() throws IOException {
		try {
			for (String line; (line = next()) != null; ) {
				String[] w = line.trim().split("\\s+");
				String d = w[0];
				if (d.equals("strings")) {
					readStrings();
				} else if (d.equals("entry")) {
					int n = (int) number(w[1]);
					while (entries.size() <= n) {
						entries.add(new ByteArrayOutputStream());
						types.add(0);
					}
					current = entries.get(n);
					if (w.length > 3 && w[2].equals("type"))
						types.set(n, (int) number(w[3]));
				} else if (d.equals("s8") || d.equals("u8") || d.equals("s16") || d.equals("s32")) {
					int size = d.equals("s16") ? 2 : d.equals("s32") ? 4 : 1;
					for (int i = 1; i < w.length; i++)
						put(entry(), (int) number(w[i]), size);
				} else if (d.equals("utf")) {
					byte[] b = unescape(line.length() > 4 ? line.substring(4) : "").getBytes("UTF-8");
					entry().write(b, 0, b.length);
				} else if (d.equals("sprite")) {
					byte[] b = readSprite();
					entry().write(b, 0, b.length);
				} else if (d.equals("wav")) {
					byte[] b = wav(w);
					entry().write(b, 0, b.length);
				} else {
					throw new IllegalArgumentException("unknown directive " + d);
				}
			}
		} catch (RuntimeException e) {
			throw new IllegalArgumentException(file + ":" + lineNo + ": " + e.getMessage());
		} finally {
			in.close();
		}
		if (!strings.isEmpty())
			addStringBlocks();
		byte[][] data = new byte[entries.size()][];
		byte[] typeBytes = new byte[entries.size()];
		for (int i = 0; i < data.length; i++) {
			data[i] = entries.get(i).toByteArray();
			typeBytes[i] = (byte) types.get(i).intValue();
		}
		return Clock.writePack(data, typeBytes);
	}

	/** Next line that is not blank or a comment, without its leading blanks; null at the end. */
	private String next() throws IOException {
		for (String line; (line = in.readLine()) != null; ) {
			lineNo++;
			int i = 0;
			while (i < line.length() && Character.isWhitespace(line.charAt(i)))
				i++;
			if (i < line.length() && line.charAt(i) != '#')
				return line.substring(i);
		}
		return null;
	}

	private ByteArrayOutputStream entry() {
		if (current == null)
			throw new IllegalArgumentException("data before the first entry");
		return current;
	}

	/** "&lt;id&gt; &lt;text&gt;" lines up to the end of the file. */
	private void readStrings() throws IOException {
		for (String line; (line = next()) != null; ) {
			if (line.trim().equals("strings"))
				continue;
			int sp = line.indexOf(' ');
			String id = sp < 0 ? line.trim() : line.substring(0, sp);
			strings.put((int) number(id), sp < 0 ? "" : unescape(line.substring(sp + 1)));
		}
	}

	/**
	 * Entry b = text block b (ids b * 2048 ..): u16 count, then per index u16 byte length and
	 * the UTF-8 bytes; indexes with no text are empty.
	 */
	private void addStringBlocks() throws IOException {
		int last = strings.lastKey();
		for (int block = 0; block <= last >> 11; block++) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			SortedMap<Integer, String> texts = strings.subMap(block << 11, block + 1 << 11);
			int count = texts.isEmpty() ? 0 : (texts.lastKey() & 2047) + 1;
			put(o, count, 2);
			for (int i = 0; i < count; i++) {
				String s = texts.get((block << 11) + i);
				byte[] b = (s == null ? "" : s).getBytes("UTF-8");
				put(o, b.length, 2);
				o.write(b, 0, b.length);
			}
			while (entries.size() <= block) {
				entries.add(null);
				types.add(0);
			}
			entries.set(block, o);
		}
	}

	/**
	 * A sprite block up to "end", in the sprite sheet binary form: modules (w, h, argb), frames
	 * (parts: module, dx, dy), animations (frame, duration, dx, dy).
	 */
	private byte[] readSprite() throws IOException {
		ByteArrayOutputStream modules = new ByteArrayOutputStream();
		ByteArrayOutputStream frames = new ByteArrayOutputStream();
		ByteArrayOutputStream anims = new ByteArrayOutputStream();
		int moduleCount = 0, frameCount = 0, animCount = 0;
		while (true) {
			String line = next();
			if (line == null)
				throw new IllegalArgumentException("sprite without end");
			String[] w = line.trim().split("\\s+");
			String d = w[0];
			if (d.equals("end"))
				break;
			if (d.equals("module")) {
				put(modules, (int) number(w[1]), 2);
				put(modules, (int) number(w[2]), 2);
				String argb = w[3].startsWith("0x") || w[3].startsWith("0X") ? w[3].substring(2) : w[3];
				put(modules, (int) Long.parseLong(argb, 16), 4);
				moduleCount++;
			} else if (d.equals("frame") || d.equals("frames")) {
				int copies = d.equals("frames") ? (int) number(w[1]) : 1;
				int first = d.equals("frames") ? 2 : 1;
				for (int c = 0; c < copies; c++) {
					put(frames, w.length - first, 2);
					for (int i = first; i < w.length; i++)
						part(frames, w[i], false);
					frameCount++;
				}
			} else if (d.equals("anim") || d.equals("anims")) {
				int copies = d.equals("anims") ? (int) number(w[1]) : 1;
				int first = d.equals("anims") ? 2 : 1;
				for (int c = 0; c < copies; c++) {
					put(anims, w.length - first, 2);
					for (int i = first; i < w.length; i++)
						part(anims, w[i], true);
					animCount++;
				}
			} else {
				throw new IllegalArgumentException("unknown sprite directive " + d);
			}
		}
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		put(o, moduleCount, 2);
		modules.writeTo(o);
		put(o, frameCount, 2);
		frames.writeTo(o);
		put(o, animCount, 2);
		anims.writeTo(o);
		return o.toByteArray();
	}

	/** "m[@dx,dy]" as a frame part, or "f[:dur][@dx,dy]" as an animation frame (dur 1 by default). */
	private static void part(ByteArrayOutputStream o, String token, boolean anim) {
		int at = token.indexOf('@');
		String head = at < 0 ? token : token.substring(0, at);
		int dx = 0, dy = 0;
		if (at >= 0) {
			String[] xy = token.substring(at + 1).split(",");
			dx = (int) number(xy[0]);
			dy = (int) number(xy[1]);
		}
		int colon = anim ? head.indexOf(':') : -1;
		put(o, (int) number(colon < 0 ? head : head.substring(0, colon)), 2);
		if (anim)
			put(o, colon < 0 ? 1 : (int) number(head.substring(colon + 1)), 2);
		put(o, dx, 2);
		put(o, dy, 2);
	}

	/**
	 * "wav hz ms [hz ms ...]": a RIFF/WAVE file of 8 kHz 8-bit mono PCM, one square tone per
	 * pair (hz 0 = silence).
	 */
	private static byte[] wav(String[] w) {
		int samples = 0;
		for (int i = 2; i < w.length; i += 2)
			samples += (int) number(w[i]) * 8;
		byte[] b = new byte[44 + samples];
		ascii(b, 0, "RIFF");
		Clock.writeInt(b, 4, 36 + samples);
		ascii(b, 8, "WAVE");
		ascii(b, 12, "fmt ");
		Clock.writeInt(b, 16, 16);
		Clock.putShort(b, 20, (short) 1);      // PCM
		Clock.putShort(b, 22, (short) 1);      // mono
		Clock.writeInt(b, 24, 8000);           // samples per second
		Clock.writeInt(b, 28, 8000);           // bytes per second
		Clock.putShort(b, 32, (short) 1);      // bytes per sample
		Clock.putShort(b, 34, (short) 8);      // bits per sample
		ascii(b, 36, "data");
		Clock.writeInt(b, 40, samples);
		int off = 44;
		for (int i = 1; i + 1 < w.length; i += 2) {
			long hz = number(w[i]);
			int n = (int) number(w[i + 1]) * 8;
			for (int k = 0; k < n; k++) {
				// 8-bit PCM is unsigned around 128; the tone flips every half period.
				int level = hz == 0 ? 128 : (k * hz * 2 / 8000 & 1) == 0 ? 168 : 88;
				Clock.putByte(b, off++, (byte) level);
			}
		}
		return b;
	}

	private static void ascii(byte[] b, int off, String s) {
		for (int i = 0; i < s.length(); i++)
			b[off + i] = (byte) s.charAt(i);
	}

	/** Appends v little-endian in size bytes, through Clock's writers. */
	private static void put(ByteArrayOutputStream o, int v, int size) {
		byte[] b = new byte[4];
		if (size == 1)
			Clock.putByte(b, 0, (byte) v);
		else if (size == 2)
			Clock.putShort(b, 0, (short) v);
		else
			Clock.writeInt(b, 0, v);
		o.write(b, 0, size);
	}

	/** Decimal or 0x hex, optionally negative. */
	private static long number(String s) {
		boolean minus = s.startsWith("-");
		String digits = minus ? s.substring(1) : s;
		long v = digits.startsWith("0x") || digits.startsWith("0X")
				? Long.parseLong(digits.substring(2), 16) : Long.parseLong(digits);
		return minus ? -v : v;
	}

	/** \n newline, \t tab, \\ backslash. */
	private static String unescape(String s) {
		StringBuffer b = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < s.length()) {
				char e = s.charAt(++i);
				b.append(e == 'n' ? '\n' : e == 't' ? '\t' : e);
			} else {
				b.append(c);
			}
		}
		return b.toString();
	}
}
