import java.awt.*;
import java.awt.geom.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Writes every resource the game reads, as plain placeholders (shapes and characters drawn with a
 * standard AWT font, no artwork), in the formats the game's readers expect.
 *
 *   java -Djava.awt.headless=true tools/MakeData.java src/main/resources [Program.jad]
 *
 * All numbers are big-endian (DataOutputStream). The layout of each file is described above the
 * method that writes it.
 */
public class MakeData {
	/**
	 * Output folder, set once by main; every save() writes into it.
	 */
	static File dir;

	public static void main(String[] args) throws Exception {
		// Set before any font or image is drawn, so that drawing works without a display.
		System.setProperty("java.awt.headless", "true");
		dir = new File(args.length > 0 ? args[0] : "src/main/resources");
		dir.mkdirs();
		// Each step writes its own file and reads none of the others, so the order is free.
		strings();
		fonts();
		music();
		frontEnd();
		karts();
		track();
		jad(new File(args.length > 1 ? args[1] : "Program.jad"));
	}

	/** A byte buffer to write a file into. */
	static class Out extends DataOutputStream {
		Out() {
			super(new ByteArrayOutputStream());
		}

		byte[] bytes() {
			return ((ByteArrayOutputStream) out).toByteArray();
		}

		/**
		 * Only the low 8 bits of each value are written, so a negative value such as -asc comes
		 * out as a signed byte.
		 */
		Out bytes(int... v) throws IOException {
			for (int b : v) writeByte(b);
			return this;
		}

		void save(String name) throws IOException {
			try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
				f.write(bytes());
			}
			System.out.println(name + ": " + size() + " bytes");
		}
	}

	// ---------------------------------------------------------------------------------------------
	// /st.dat (PhraseDictionary):
	//   u16 H, then H bytes: u8 slots (110), u8 locales, locales x (UTF name, UTF key)
	//   u8 n, n x (u8 id, UTF text)           strings shared by every locale
	//   locales x u16 t                       t[i] = 2*locales + offset of locale i's block - 2*i - 4
	//                                         (the reader skips 2*i, reads t[i], skips t[i] + 2)
	//   per locale: u8 n, n x (u8 id, UTF text)
	// Keys are matched against the device locale (5 chars, then 2, '_' and '-' match anything).
	// Ids: see RaceCanvas. 16 = kart grid glyphs of the icon font (a pair of glyphs per kart: the
	// next one is the highlighted frame), 0/1/34-36 are drawn with the icon font, 109 = HUD glyphs
	// (arrow, best-time icon, first ordinal suffix, total sign, lap sign).
	// ---------------------------------------------------------------------------------------------
	static final String[] EN = new String[110], ES = new String[110];

	static void text(int id, String en, String es) {
		EN[id] = en;
		ES[id] = es;
	}

	/**
	 * The text() calls may come in any order: the writers below run over ids 0-109, so ids 106 and
	 * 107 still land in place and unset ids are left out.
	 */
	static void strings() throws IOException {
		text(0, "\uff2a\uff33\uff32 \uff27\uff21\uff2d\uff25\uff33", null);
		text(1, "\uff2b\uff21\uff32\uff34 \uff32\uff21\uff23\uff25\uff32", null);
		text(2, "Play", "Jugar");
		text(3, "Options", "Opciones");
		text(4, "Instructions", "Instrucciones");
		text(5, "About", "Acerca de");
		text(6, "Quit", "Salir");
		text(7, "A race is in progress.", "Hay una carrera en curso.");
		text(8, "Resume race", "Seguir carrera");
		text(9, "New game", "Nuevo juego");
		text(10, "Game mode", "Modo de juego");
		text(11, "Practice", "Pr\u00e1ctica");
		text(12, "Tournament", "Torneo");
		text(13, "Time trial", "Contrarreloj");
		text(14, "Multiplayer", "Multijugador");
		text(15, "Choose kart", "Elige kart");
		// Each letter is the plain box of a kart's glyph pair, and look() makes the next character
		// (one code higher) the highlighted box; 'y' is a box with no letter.
		text(16, "acegikmoyqsy", null);
		String[] karts = {"Ace", "Blaze", "Comet", "Dash", "Echo", "Flash", "Gizmo", "Hex", "Ion", "Jet"};
		for (int i = 0; i < 10; i++) text(17 + i, karts[i], null);
		text(27, "???", null);
		text(28, "Choose cup", "Elige copa");
		text(29, "Bronze cup", "Copa bronce");
		text(30, "Silver cup", "Copa plata");
		text(31, "Gold cup", "Copa oro");
		text(32, "Bonus cup", "Copa extra");
		text(33, "Choose track", "Elige pista");
		// Fullwidth U+FF11..U+FF13, which look() draws as a plain 1, 2 and 3.
		for (int i = 0; i < 3; i++) text(34 + i, "" + (char) (0xff11 + i), null);
		String[] en = {"Oval", "Harbour", "Forest", "Desert", "Canyon", "Glacier", "Castle", "Volcano", "Lagoon", "Skyway"},
				es = {"\u00d3valo", "Puerto", "Bosque", "Desierto", "Ca\u00f1\u00f3n", "Glaciar", "Castillo", "Volc\u00e1n", "Laguna", "Autopista"};
		for (int i = 0; i < 10; i++) text(37 + i, en[i], es[i]);
		text(47, "Difficulty", "Dificultad");
		text(48, "Sound", "Sonido");
		text(49, "Vibration", "Vibraci\u00f3n");
		text(50, "Language", "Idioma");
		text(51, "Erase records", "Borrar r\u00e9cords");
		text(52, "Advanced", "Avanzado");
		text(53, "Demo", null);
		text(54, "Easy", "F\u00e1cil");
		text(55, "Normal", null);
		text(56, "Hard", "Dif\u00edcil");
		text(57, "Off", "No");
		text(58, "On", "S\u00ed");
		text(59, "The change takes effect when the game is started again.",
				"El cambio se aplicar\u00e1 al volver a iniciar el juego.");
		text(60, "Are you sure?", "\u00bfEst\u00e1s seguro?");
		text(63, "View", "Vista");
		text(64, "Background", "Fondo");
		text(65, "Border", "Borde");
		text(66, "Horizon", "Horizonte");
		text(67, "Defaults", "Por defecto");
		text(68, "Top-down", "Cenital");
		text(69, "Perspective", "Perspectiva");
		text(70, "Perspective low", "Perspectiva baja");
		text(71, "3D full", "3D completo");
		text(72, "3D half", "3D medio");
		text(106, "3D low", "3D bajo");
		text(107, "3D lowest", "3D m\u00ednimo");
		text(73, "Buffered", "Con b\u00fafer");
		text(74, "Animated", "Animado");
		text(75, "Tiled", "Mosaico");
		text(76, "Wrapped", "Envolvente");
		text(77, "Restore the default settings?", "\u00bfRestaurar los ajustes por defecto?");
		text(78, "Race seven rivals over three laps.\n\nUp or 2: accelerate\nDown or 8: brake\n"
				+ "Left/Right or 4/6: steer\n# or right soft key: pause\n\n"
				+ "Drive over the boxes for a power-up: nitrous, misfire, an extra key or a spin-out. "
				+ "Boost pads give a burst of speed. Collect keys to unlock new karts and the bonus cup.",
				"Compite contra siete rivales a tres vueltas.\n\nArriba o 2: acelerar\nAbajo u 8: frenar\n"
				+ "Izquierda/Derecha o 4/6: girar\n# o tecla derecha: pausa\n\n"
				+ "Pasa por las cajas para un premio: nitro, fallo, una llave extra o un trompo. "
				+ "Los turbos dan un golpe de velocidad. Re\u00fane llaves para desbloquear karts y la copa extra.");
		text(80, "Kart Racer", null);
		text(81, "A kart racing game.", "Un juego de carreras de karts.");
		text(82, "Version", "Versi\u00f3n");
		text(83, "Distributed by", "Distribuido por");
		text(84, "Thanks for playing!", "\u00a1Gracias por jugar!");
		text(85, " KB free", " KB libres");
		text(86, "Error", null);
		text(87, "Sorry, something went wrong.", "Lo sentimos, algo sali\u00f3 mal.");
		text(89, "Continue", "Continuar");
		text(92, "Main menu", "Men\u00fa principal");
		text(93, "Loading...", "Cargando...");
		text(94, "Results", "Resultados");
		text(95, "Join", "Unirse");
		text(96, "Host", "Anfitri\u00f3n");
		text(97, "Help", "Ayuda");
		text(98, "Waiting for a host...", "Esperando a un anfitri\u00f3n...");
		text(99, "Searching for players...", "Buscando jugadores...");
		text(100, "Link lost", "Enlace perdido");
		text(101, "The connection to the other phone was lost.", "Se perdi\u00f3 la conexi\u00f3n con el otro tel\u00e9fono.");
		text(102, "No one found", "Nadie encontrado");
		text(103, "No other players were found. They must choose Join first.",
				"No se encontraron jugadores. Primero deben elegir Unirse.");
		text(104, "Race your friends over Bluetooth.\n\nThe other players choose Join first, then one player "
				+ "chooses Host. Everyone picks a kart, then the host picks the cup and the track.",
				"Compite con tus amigos por Bluetooth.\n\nLos dem\u00e1s jugadores eligen Unirse primero y "
				+ "despu\u00e9s uno elige Anfitri\u00f3n. Cada uno elige un kart y el anfitri\u00f3n elige la copa y la pista.");
		text(105, "Waiting for the other players...", "Esperando a los dem\u00e1s jugadores...");
		text(108, "Not enough memory.", "No hay memoria suficiente.");
		// The locales differ in the third and fifth characters: the first ordinal suffix (U+2089
		// "st" or U+2090 "º") and the lap sign letter.
		text(109, "<:\u2089\uff1d\uff2c", "<:\u2090\uff1d\uff36");

		String[][] locales = {EN, ES};
		Out head = new Out(), shared = new Out(), out = new Out();
		Out[] pages = {new Out(), new Out()};
		// 110 slots, 2 locales; head's length is written as H ahead of it.
		head.bytes(110, 2);
		head.writeUTF("English");
		head.writeUTF("en");
		head.writeUTF("Espa\u00f1ol");
		head.writeUTF("es");
		int n = 0;
		for (int i = 0; i < 110; i++) {
			// An id with English but no Spanish text is stored once, in the shared block, for
			// every locale.
			if (EN[i] != null && ES[i] == null) {
				shared.writeByte(i);
				shared.writeUTF(EN[i]);
				n++;
			}
		}
		out.writeShort(head.size());
		out.write(head.bytes());
		// n is a u8, so at most 255 shared strings fit.
		out.writeByte(n);
		out.write(shared.bytes());
		for (int l = 0; l < 2; l++) {
			n = 0;
			Out p = new Out();
			for (int i = 0; i < 110; i++) {
				// A locale page holds only ids that have Spanish text; every such id also has
				// English, so both pages list the same ids.
				if (locales[l][i] != null && ES[i] != null) {
					p.writeByte(i);
					p.writeUTF(locales[l][i]);
					n++;
				}
			}
			pages[l].writeByte(n);
			pages[l].write(p.bytes());
		}
		// t[l] = off - 2*l. With the 4-byte table, t[0] = 0 and t[1] = size of page 0 - 2; the
		// reader, 2*l + 2 bytes into the table, skips t[l] + 2 and lands at table + 4 + off, the
		// page's start.
		for (int l = 0, off = 0; l < 2; off += pages[l++].size()) out.writeShort(2 * 2 + off - 2 * l - 4);
		out.write(pages[0].bytes());
		out.write(pages[1].bytes());
		out.save("st.dat");
	}

	// ---------------------------------------------------------------------------------------------
	// Fonts /fm.bmf /fs.bmf (menu, large and small screens), /im.bmf /is.bmf (icons), /cm.bmf
	// (countdown and HUD labels) - BitmapFont:
	//   u16 first, u16 last (chars first.. first+127 found by table, others by search), UTF charset
	//   (glyph i = char i), s8 ascent (negative, top of a line from the baseline), s8 descent,
	//   u16 n, n x int region (x | y << 9 | w << 18 | h << 25 in the sheet; w = 0: not drawn),
	//   n x s8 offsetX, n x s8 offsetY (from the pen position on the baseline), n x s8 advance,
	//   u16 length, PNG sheet.
	// Every font holds the same charset, sorted, so that the glyphs the code steps through by index
	// (OffsetAnimation: glyph + 1, + 2; RaceListener: '1' + place, U+2089 + place, U+FF21 + kart,
	// U+FF41 + cell) are the next characters.
	// ---------------------------------------------------------------------------------------------
	static final String CHARS = charset();

	/**
	 * Ranges are ascending and disjoint, so the charset comes out sorted: 328 characters in all.
	 */
	static String charset() {
		StringBuilder b = new StringBuilder();
		int[] ranges = {0x20, 0x7e, 0xa0, 0xff, 0x2002, 0x2003, 0x2007, 0x2007, 0x2009, 0x2009, 0x2080, 0x2093,
				0x2190, 0x2193, 0x2400, 0x2406, 0x2415, 0x2416, 0xe000, 0xe005, 0xff01, 0xff5e};
		for (int r = 0; r < ranges.length; r += 2) {
			for (int c = ranges[r]; c <= ranges[r + 1]; c++) b.append((char) c);
		}
		return b.toString();
	}

	/**
	 * What glyph c of a font of kind k (0 menu, 1 icon, 2 large) shows: a style letter, then its
	 * text. P plain, s small, u small raised, B box, H highlighted box, O disc, M medal, T triangle
	 * (direction, shift), R bar, L spinner line, C clock, c clock inverted, K key, ' ' blank.
	 */
	static String look(char c, int k) {
		// Checks for one font kind come first, so they override the general mappings below for the
		// same character.
		if (k == 1) {
			// 'K'..'T' are discs lettered A-J, one per kart.
			if (c >= 'K' && c <= 'T') return "O" + (char) ('A' + c - 'K');
			// From 'a', each even offset is a plain box and the next odd one the highlighted box
			// of the same letter ('a'/'b' = A); 'y'/'z' are a pair with no letter.
			if (c >= 'a' && c <= 't' || c == 'y' || c == 'z')
				return ((c - 'a') % 2 == 0 ? "B" : "H") + (c > 't' ? "" : "" + (char) ('A' + (c - 'a') / 2));
			if (c == '?' || c == '@') return (c == '?' ? "B" : "H") + "?";
			if (c == '*') return "O?";
			// '[', '\\' and ']' are spinner lines at 0, 60 and 120 degrees.
			if (c >= '[' && c <= ']') return "L" + (c - '[');
		}
		if (k == 2) {
			if (c == '0') return "PGO";
			if (c == ':' || c == ';') return c == ':' ? "C" : "c";
			// 'k'..'t' are keys in the ten kart hues.
			if (c >= 'k' && c <= 't') return "K" + (c - 'k');
		}
		// Blanks get an advance but no picture in the sheet.
		if (c == ' ' || c == 0xa0 || c >= 0x2002 && c <= 0x2009 || c >= 0x208d && c <= 0x208f || c == 0x2405) return " ";
		if (c >= 0x2080 && c <= 0x2088) return "s" + (c - 0x2080);
		// The offset into "st nd rd th" is 3 per character: U+208A starts at 3 and gives "nd",
		// U+208C gives "th".
		if (c >= 0x2089 && c <= 0x208c) return "u" + "st nd rd th".substring((c - 0x2089) * 3).substring(0, 2);
		if (c >= 0x2090 && c <= 0x2093) return "u\u00ba";
		// Superscript one, two and three become medals 1-3 (0xb2 - 0xb0 = 2).
		if (c == 0xb9 || c == 0xb2 || c == 0xb3) return "M" + (c == 0xb9 ? 1 : c - 0xb0);
		if (c >= 0x2190 && c <= 0x2193) return "T" + "<^>v".charAt(c - 0x2190) + "0";
		// U+E000..E002 point right and U+E003..E005 left, with shift 0-2: each title arrow is
		// followed by its two animation frames.
		if (c >= 0xe000 && c <= 0xe005) return "T" + (c < 0xe003 ? ">" : "<") + (c - 0xe000) % 3;
		switch (c) {
			case 0x2400: return "BOK";
			case 0x2401: return "PS";
			case 0x2402: return "PA";
			case 0x2403: return "PH";
			case 0x2404: return "R";
			case 0x2406: return "POK";
			case 0x2415: return "PX";
			case 0x2416: return "PII";
			case 0xff2e: case 0xff2f: case 0xff30: return "P" + (c - 0xff2d);
			case 0xff4c: return "PG";
			case 0xff41: return "B";
			case 0xff42: return "H";
		}
		if (c >= 0xff43 && c <= 0xff46) return "O" + "NMKS".charAt(c - 0xff43);
		// Any other fullwidth ASCII character is drawn as its plain form: U+FF01 - 0xFEE0 = '!'.
		if (c >= 0xff01 && c <= 0xff5e) return "P" + (char) (c - 0xfee0);
		return "P" + c;
	}

	static final Color[] HUES = new Color[10];
	static {
		// Ten evenly spaced hues (0, 0.1, ... 0.9), one per kart; keys and discs use them too.
		for (int i = 0; i < 10; i++) HUES[i] = Color.getHSBColor(i / 10f, 0.8f, 0.95f);
	}

	static void fonts() throws IOException {
		font("fm.bmf", 10, new Color(255, 255, 255), 0);
		font("fs.bmf", 8, new Color(255, 255, 255), 0);
		font("im.bmf", 15, new Color(255, 220, 40), 1);
		font("is.bmf", 12, new Color(255, 220, 40), 1);
		font("cm.bmf", 13, new Color(255, 150, 30), 2);
	}

	static void font(String name, int size, Color color, int kind) throws IOException {
		Font f = new Font(Font.SANS_SERIF, Font.BOLD, size), small = f.deriveFont(size * 0.7f);
		// size 10 gives asc 11, desc 4 (Math.round(2.5f) = 3), a row height of 15.
		int asc = Math.round(size * 0.95f) + 1, desc = Math.round(size * 0.25f) + 1, h = asc + desc;
		int n = CHARS.length(), square = asc;
		// Scratch graphics used only to measure text.
		Graphics2D m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		int[] adv = new int[n], region = new int[n];
		for (int i = 0; i < n; i++) {
			char c = CHARS.charAt(i);
			String s = look(c, kind), t = s.substring(1);
			switch (s.charAt(0)) {
				// The extra column leaves room for the one-pixel outline.
				case 'P': adv[i] = m.getFontMetrics(f).stringWidth(t) + 1; break;
				case 's': case 'u': adv[i] = m.getFontMetrics(small).stringWidth(t) + 1; break;
				// For size 10: em space 10, en space 5, thin space 2, other blanks 4.
				case ' ': adv[i] = c == 0x2003 ? size : c == 0x2009 ? 2 : c == 0x2007 ? m.getFontMetrics(f).charWidth('0') + 2 : size / 2 - (c == 0x2002 ? 0 : 1); break;
				// Boxes, discs and icons are at least a square (asc) wide, wider when their text
				// has more than one character.
				default: adv[i] = Math.max(square, (t.length() > 1 ? m.getFontMetrics(small).stringWidth(t) + 4 : 0)) + 1;
			}
		}
		int x = 0, y = 0;
		for (int i = 0; i < n; i++) {
			// Blank glyphs keep region 0, whose width 0 the reader treats as not drawn.
			if (look(CHARS.charAt(i), kind).charAt(0) == ' ') continue;
			// Sheet rows wrap at 512 px, the largest width the 9-bit x field holds.
			if (x + adv[i] > 512) {
				x = 0;
				y += h;
			}
			// The width field has 7 bits and the advance is written as s8, so every advance has to
			// stay below 128.
			region[i] = x | y << 9 | adv[i] << 18 | h << 25;
			x += adv[i];
		}
		// Keeps every glyph row within the 9-bit y field.
		if (y + h > 511) throw new IllegalStateException("font sheet too high");
		BufferedImage img = new BufferedImage(512, y + h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		for (int i = 0; i < n; i++) {
			if (look(CHARS.charAt(i), kind).charAt(0) == ' ') continue;
			// The child graphics is clipped and translated to the cell, so glyph() draws from (0,
			// 0).
			Graphics2D c = (Graphics2D) g.create(region[i] & 511, region[i] >> 9 & 511, adv[i], h);
			glyph(c, look(CHARS.charAt(i), kind), adv[i], asc, square, f, small, color);
			c.dispose();
		}
		Out o = new Out();
		// 160 = 32 + 128, the span found by table.
		o.writeShort(32);
		o.writeShort(160);
		o.writeUTF(CHARS);
		o.bytes(-asc, desc);
		o.writeShort(n);
		for (int r : region) o.writeInt(r);
		// offsetX 0 and offsetY -asc put the cell's top asc above the baseline, where glyph() drew
		// it.
		for (int i = 0; i < n; i++) o.writeByte(0);
		for (int i = 0; i < n; i++) o.writeByte(-asc);
		for (int a : adv) o.writeByte(a);
		png(o, img);
		o.save(name);
	}

	/** Draws one glyph into its cell (baseline at asc) with a black outline. */
	static void glyph(Graphics2D g, String s, int w, int asc, int sq, Font f, Font small, Color color) {
		char style = s.charAt(0);
		String t = s.substring(1);
		// font() passes sq = asc, so top is always 1 and d = asc - 2 (size 10: d = 9).
		int top = asc - sq + 1, d = sq - 2;
		switch (style) {
			case 'P': outlined(g, t, f, 1, asc, color); return;
			case 's': outlined(g, t, small, 1, asc, color); return;
			case 'u': outlined(g, t, small, 1, asc - sq / 3, color); return;
			case 'R':
				g.setColor(Color.BLACK);
				g.fillRect(0, top + 1, w - 1, d);
				g.setColor(new Color(60, 220, 60));
				g.fillRect(1, top + 2, w - 3, d - 2);
				return;
			case 'T': case 'L': {
				int cx = w / 2, cy = top + d / 2, r = d / 2 + 1;
				Path2D p = new Path2D.Float();
				if (style == 'L') {
					// Digit n gives a line at n * 60 degrees through the centre.
					double a = Math.PI * (t.charAt(0) - '0') / 3;
					p.moveTo(cx - r * Math.cos(a), cy - r * Math.sin(a));
					p.lineTo(cx + r * Math.cos(a), cy + r * Math.sin(a));
					g.setStroke(new BasicStroke(4));
					g.setColor(Color.BLACK);
					g.draw(p);
					g.setStroke(new BasicStroke(2));
					g.setColor(color);
					g.draw(p);
					return;
				}
				// dir indexes "^>v<". For a right arrow shift = digit - 1 (-1, 0, 1); for the
				// others 1 - digit (1, 0, -1); only left and right arrows use it.
				int dir = "^>v<".indexOf(t.charAt(0)), shift = (t.charAt(1) - '0') * (dir == 1 ? 1 : -1) - (dir == 1 ? 1 : -1);
				double a = dir * Math.PI / 2;
				for (int k = 0; k < 3; k++) {
					// Vertices 120 degrees apart, the first pointing in dir; y is subtracted
					// because screen y grows downwards.
					double b = a + k * 2 * Math.PI / 3;
					double px = cx + (dir % 2 == 1 ? shift : 0) + r * Math.sin(b), py = cy - r * Math.cos(b);
					if (k == 0) p.moveTo(px, py);
					else p.lineTo(px, py);
				}
				p.closePath();
				g.setColor(color);
				g.fill(p);
				g.setColor(Color.BLACK);
				g.draw(p);
				return;
			}
			case 'K': {
				g.setColor(HUES[t.charAt(0) - '0']);
				g.setStroke(new BasicStroke(2));
				g.drawOval(1, top + d / 4, d / 2, d / 2);
				g.drawLine(d / 2 + 1, top + d / 2, d, top + d / 2);
				g.drawLine(d - 2, top + d / 2, d - 2, top + d * 3 / 4);
				return;
			}
			case 'C': case 'c':
				g.setColor(style == 'C' ? Color.WHITE : color);
				g.fillOval(1, top, d, d);
				g.setColor(Color.BLACK);
				g.drawOval(1, top, d, d);
				g.drawLine(1 + d / 2, top + d / 2, 1 + d / 2, top + 2);
				g.drawLine(1 + d / 2, top + d / 2, d - 1, top + d / 2);
				return;
		}
		// boxes and discs with a letter
		Color fill = style == 'H' ? new Color(255, 240, 120) : style == 'B' ? new Color(40, 40, 90)
				: style == 'M' ? new Color[] {new Color(255, 210, 0), new Color(200, 200, 210), new Color(205, 127, 50)}[t.charAt(0) - '1']
				: HUES[Math.abs(t.hashCode() * 7) % 10];
		g.setColor(fill);
		int bw = w - 2;
		if (style == 'B' || style == 'H') g.fillRect(0, top, bw, d);
		else g.fillOval(0, top, bw, d);
		g.setColor(style == 'H' ? Color.BLACK : Color.WHITE);
		if (style == 'B' || style == 'H') g.drawRect(0, top, bw, d);
		else g.drawOval(0, top, bw, d);
		Font use = t.length() > 1 ? small : f.deriveFont(d * 0.8f);
		FontMetrics fm = g.getFontMetrics(use);
		g.setFont(use);
		g.setColor(style == 'H' || style == 'M' ? Color.BLACK : Color.WHITE);
		// Centres the text: baseline at top + (d + ascent - descent) / 2.
		g.drawString(t, (bw - fm.stringWidth(t)) / 2 + 1, top + (d + fm.getAscent() - fm.getDescent()) / 2);
	}

	static void outlined(Graphics2D g, String t, Font f, int x, int y, Color color) {
		g.setFont(f);
		g.setColor(Color.BLACK);
		// Black copies at the eight neighbours and the centre make a one-pixel outline under the
		// coloured text.
		for (int dx = -1; dx <= 1; dx++) for (int dy = -1; dy <= 1; dy++) g.drawString(t, x + dx, y + dy);
		g.setColor(color);
		g.drawString(t, x, y);
	}

	/** u16 length, then the image as PNG. */
	static void png(DataOutputStream o, BufferedImage img) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		ImageIO.write(img, "png", b);
		// The length prefix is a u16, so a larger PNG cannot be stored.
		if (b.size() > 65535) throw new IOException("PNG too large");
		o.writeShort(b.size());
		b.writeTo(o);
	}

	// ---------------------------------------------------------------------------------------------
	// MIDI (MidiPlayer): /a.mid menus, /b.mid good finish, /c.mid other finishes, /d.mid intro,
	// /0.mid race (fe.dat turns per-track music off). Standard MIDI files, format 0, one track:
	// tempo, program change, then the notes as eighth notes.
	// ---------------------------------------------------------------------------------------------
	static void music() throws IOException {
		midi("a.mid", 0, "60 64 67 72 67 64 60 64 65 69 72 77 72 69 65 69 67 71 74 79 74 71 67 71 72 67 64 60");
		midi("b.mid", 56, "67 72 76 79 76 79 84 84");
		midi("c.mid", 0, "67 66 65 64 63 62 60 60");
		midi("d.mid", 0, "60 67 72 76 79 79");
		midi("0.mid", 80, "57 60 64 60 57 60 64 67 55 59 62 59 55 59 62 65");
	}

	static void midi(String name, int program, String notes) throws IOException {
		Out t = new Out();
		// Tempo 0x07A120 = 500000 microseconds per quarter (120 bpm), then a program change on
		// channel 0.
		t.bytes(0, 0xff, 0x51, 3, 0x07, 0xa1, 0x20, 0, 0xc0, program);
		// Note on at velocity 100, note off 48 ticks later, an eighth at 96 ticks per quarter. All
		// deltas are below 128, so each is a one-byte variable-length quantity; notes must be
		// 0-127.
		for (String n : notes.split(" ")) t.bytes(0, 0x90, Integer.parseInt(n), 100, 48, 0x80, Integer.parseInt(n), 0);
		t.bytes(0, 0xff, 0x2f, 0);
		Out o = new Out();
		o.writeBytes("MThd");
		o.writeInt(6);
		o.writeShort(0);
		o.writeShort(1);
		// 96 ticks per quarter note.
		o.writeShort(96);
		o.writeBytes("MTrk");
		o.writeInt(t.size());
		o.write(t.bytes());
		o.save(name);
	}

	// ---------------------------------------------------------------------------------------------
	// The application properties MicroEmulator is given with --propertiesjad. Render-Defaults: four
	// hex digits = renderer (0 top-down, 1 perspective, 2 perspective low, 3-6 3D), background kind,
	// border and horizon clip in tens of percent.
	// ---------------------------------------------------------------------------------------------
	static void jad(File f) throws IOException {
		try (PrintWriter w = new PrintWriter(f, "UTF-8")) {
			// Render-Defaults 1000: perspective renderer, background kind 0, border and horizon
			// clip 0.
			w.print("MIDlet-Name: Kart Racer\nMIDlet-Vendor: JSR Games\nMIDlet-Version: 1.0.0\n"
					+ "MIDlet-1: Kart Racer,,app.j2me.jsr.Stub\nMicroEdition-Profile: MIDP-2.0\n"
					+ "MicroEdition-Configuration: CLDC-1.1\nDistributed-By: MobileRated\nRender-Defaults: 1000\n");
		}
		System.out.println(f + " written");
	}

	// ---------------------------------------------------------------------------------------------
	// Shared helpers: SpriteData lists (u8 n, n x (int a, int b): a = base image << 21 | data bits,
	// b = frame count | ticks per frame << 8), sheets of 8x8 tiles, map blocks (MapLayer.load: u8
	// cols, u8 rows, s8 type 0, cols*rows u8 cells, row by row).
	// ---------------------------------------------------------------------------------------------
	static BufferedImage image(int w, int h) {
		return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
	}

	static Graphics2D draw(BufferedImage img) {
		Graphics2D g = img.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
		return g;
	}

	static void spriteData(Out o, int... ab) throws IOException {
		// u8 count of (a, b) pairs, so at most 255 entries.
		o.writeByte(ab.length / 2);
		for (int v : ab) o.writeInt(v);
	}

	static void map(Out o, int cols, int rows, java.util.function.IntBinaryOperator cell) throws IOException {
		o.bytes(cols, rows, 0);
		for (int y = 0; y < rows; y++) for (int x = 0; x < cols; x++) o.writeByte(cell.applyAsInt(x, y));
	}

	/** A sheet of 8x8 tiles, one per colour pair: tile i is colour a[i] with a pattern in b[i]. */
	static BufferedImage tiles(int[] a, int[] b, String pattern) {
		BufferedImage img = image(a.length * 8, 8);
		for (int i = 0; i < a.length; i++) {
			for (int p = 0; p < 64; p++) {
				// Each tile takes 64 pattern characters, row by row; anything but '.' takes colour
				// b.
				boolean on = pattern.charAt(i * 64 + p) != '.';
				img.setRGB(i * 8 + p % 8, p / 8, on ? b[i] : a[i]);
			}
		}
		return img;
	}

	// ---------------------------------------------------------------------------------------------
	// /fe.dat (RaceCanvas, state 3): booleans floatDiagonal, floatersOnTop, animateArrows; chars
	// leftArrow, rightArrow (title arrows of the menu font, animated over the next two glyphs);
	// s8 resultsInset; s16 keysToUnlock; boolean perTrackMusic; tiles (SpriteData list; bit 11 keeps
	// an animated tile animating); u16 + PNG of 8x8 tiles; s8 layerCount (5); map blocks: background
	// 8x8, left border 2x2, right border 2x2, title bar 1x1, results bar 2x2.
	// ---------------------------------------------------------------------------------------------
	static void frontEnd() throws IOException {
		Out o = new Out();
		o.writeBoolean(false);
		o.writeBoolean(true);
		o.writeBoolean(true);
		// Title arrows at shift 0; look() places their two animation frames right after them.
		o.writeChar(0xe000);
		o.writeChar(0xe003);
		o.writeByte(8);
		o.writeShort(30);
		// Per-track music off, so every race plays /0.mid.
		o.writeBoolean(false);
		// 0 dark, 1 light, 2 border (animated 2-3), 3 title bar, 4 results bar, 5 sparkle (animated 5-6)
		spriteData(o, 0, 0, 1 << 21, 0, 2 << 21 | 1 << 11, 2 | 6 << 8, 4 << 21, 0, 5 << 21, 0, 6 << 21 | 1 << 11, 2 | 8 << 8);
		png(o, tiles(new int[] {0xff101848, 0xff182460, 0xffc02020, 0xffffffff, 0xff303040, 0xff202030, 0xff101848, 0xff101848},
				new int[] {0xff182460, 0xff101848, 0xffffffff, 0xffc02020, 0xff8080a0, 0xff505070, 0xffffff80, 0xff8080ff},
				"........" + "........" + "........" + "...xx..." + "...xx..." + "........" + "........" + "........"
				+ "x.......".repeat(8)
				+ "xxxx....xxxx....xxxx....xxxx........xxxx....xxxx....xxxx....xxxx"
				+ "xxxx....xxxx....xxxx....xxxx........xxxx....xxxx....xxxx....xxxx"
				+ "xxxxxxxx" + "........".repeat(5) + "xxxxxxxx" + "........"
				+ "x.......".repeat(7) + "xxxxxxxx"
				+ "........" + "....x..." + "...xxx.." + "..xx.xx." + "...xxx.." + "....x..." + "........" + "........"
				+ "........" + "........" + "....x..." + "...x.x.." + "....x..." + "........" + "........" + "........"));
		o.writeByte(5);
		// Sparkles at (2, 5) and (6, 1), a checkerboard of entries 0 and 1 elsewhere.
		map(o, 8, 8, (x, y) -> x == 2 && y == 5 || x == 6 && y == 1 ? 5 : (x + y) % 2);
		map(o, 2, 2, (x, y) -> 2);
		map(o, 2, 2, (x, y) -> 2);
		map(o, 1, 1, (x, y) -> 3);
		map(o, 2, 2, (x, y) -> 4);
		o.save("fe.dat");
	}

	// ---------------------------------------------------------------------------------------------
	// /ksb.dat: s8 10, s8 10; 10 karts x 10 bytes (Agent.configure: 0 acceleration, 1 slow-down
	// divisor when turning too fast, 2 steering gain, 3 mass, 4 top speed, 5 reverse limit (signed),
	// 6 top speed while turning, all x 1/16 except mass; 7-9 the handling, acceleration and speed bars
	// 0-5 of the kart screen). Then the renderer section:
	//   FlatRenderer block: int L, u8 frameW, u8 frameH, s16 camera offset (map px, negative =
	//     ahead), L bytes PNG of the frames (16x16 cells, half size) - TR and R3D skip it;
	//   sprites: u8 n, n x (int a, int b) (a: bits 0-5 x origin, 6-11 y origin, 12 flag, 13-16 kind,
	//     17-20 collision size, base frame << 21), u16 t, t x s16 frame table (identity);
	//   palette: u8 count-1, rgb (index 0 transparent);
	//   frames: u16 f, f x (s8 first row, u8 rows, rows x (s8 first column, u8 length)), then the
	//     pixels (palette indices) of every row of every frame, frames in a 32x32 box;
	//   background tiles (SpriteData list) and u16 + PNG of their 8x8 pictures;
	//   render settings: 19, u8 horizon, u8 half field of view, s16 view distance, u8 camera
	//     distance, u8 perspective shift, u8 first row; floats fov, far plane, tilt (3D view).
	// Sprite ids: 0 none, 1-10 karts (kind 3, 16 rotation frames each: frame f points 22.5 * f
	// degrees counter-clockwise from up), 11-26 effects (kind 4: 0 crash, 1 grass dust, 2 sand, 14
	// nitrous, 15 misfire), 27 key pick-up (kind 1), 28 power-up box (kind 2, frame +2 = opened),
	// 29 tyre stack (kind 0), 30 fixed camera (kind 5).
	// ---------------------------------------------------------------------------------------------
	static final int KEY = 27, BOX = 28, TYRES = 29, CAMERA = 30;

	static void karts() throws IOException {
		Out o = new Out();
		o.bytes(10, 10);
		int[][] levels = {{3, 3, 3}, {5, 2, 2}, {2, 5, 3}, {4, 4, 1}, {2, 3, 5}, {5, 1, 3}, {1, 4, 5}, {3, 5, 2}, {4, 5, 4}, {5, 4, 5}};
		// Kart 0 (3, 3, 3) gives acceleration 10, steering 30, mass 4, top speed 80 (5.0 at 1/16),
		// turning top speed 54 and bars 3, 3, 3; bytes 7-9 are handling, acceleration, speed.
		for (int[] l : levels) // speed, acceleration, handling
			o.bytes(7 + l[1], 18, 24 + 2 * l[2], 3 + l[0] / 2, 68 + 4 * l[0], -24, 48 + 2 * l[2], l[2], l[1], l[0]);

		// sprite frames, drawn 32x32
		java.util.List<BufferedImage> frames = new ArrayList<>();
		// Frame 0 is empty, so kart k's 16 frames start at 1 + 16 * k.
		frames.add(image(32, 32));
		for (int k = 0; k < 10; k++) for (int f = 0; f < 16; f++) frames.add(kart(HUES[k], f));
		// effects = 161 and items = 169 (175 frames in all).
		int effects = frames.size();
		for (int f = 0; f < 8; f++) frames.add(effect(f));
		int items = frames.size();
		for (int f = 0; f < 6; f++) frames.add(item(f));

		Out flat = new Out();
		// 16 cells of 16 px per row; 175 frames take 11 rows, 176 px.
		BufferedImage sheet = image(256, (frames.size() + 15) / 16 * 16);
		Graphics2D g = draw(sheet);
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		for (int i = 0; i < frames.size(); i++) g.drawImage(frames.get(i), i % 16 * 16, i / 16 * 16, 16, 16, null);
		png(flat, sheet);
		// png() wrote a u16 length; this block wants an int, so L drops those 2 bytes and only the
		// PNG is copied.
		o.writeInt(flat.size() - 2);
		o.bytes(16, 16);
		o.writeShort(-32);
		o.write(flat.bytes(), 2, flat.size() - 2);

		// Origin (16, 26) in the 32x32 box: x in bits 0-5, y in bits 6-11.
		int origin = 16 | 26 << 6;
		// Ids 0-30; entry 0 stays zero, meaning no sprite.
		int[] sprites = new int[31 * 2];
		for (int k = 0; k < 10; k++) sprites[2 + 2 * k] = (1 + 16 * k) << 21 | 3 << 13 | origin;
		for (int e = 0; e < 16; e++) {
			// Effect 0 uses the crash star, 14 the flame, 15 the smoke and all others the dust;
			// each has 2 frames at 2 ticks.
			int base = e == 0 ? 0 : e == 14 ? 4 : e == 15 ? 6 : 2;
			sprites[22 + 2 * e] = (effects + base) << 21 | 4 << 13 | (e == 0 || e == 15 ? 0 : 1 << 12) | origin;
			sprites[23 + 2 * e] = 2 | 2 << 8;
		}
		sprites[2 * KEY] = items << 21 | 1 << 13 | origin;
		sprites[2 * KEY + 1] = 2 | 4 << 8;
		// Base is the blue box; +2 is the opened outline drawn by item(4).
		sprites[2 * BOX] = (items + 2) << 21 | 2 << 13 | origin;
		sprites[2 * TYRES] = (items + 5) << 21 | 3 << 17 | origin;
		sprites[2 * CAMERA] = 5 << 13;
		spriteData(o, sprites);
		o.writeShort(frames.size());
		for (int i = 0; i < frames.size(); i++) o.writeShort(i);

		// palette and row runs
		java.util.List<Integer> palette = new ArrayList<>(java.util.List.of(0));
		Out rows = new Out(), pixels = new Out();
		for (BufferedImage f : frames) {
			int first = 0, last = -1;
			// Frame 0, with nothing opaque, keeps first 0 and last -1 and writes zero rows.
			for (int y = 0; y < 32; y++) for (int x = 0; x < 32; x++) if (f.getRGB(x, y) >>> 24 != 0) {
				first = last < 0 ? y : first;
				last = y;
			}
			rows.bytes(first & 31, last - first + 1);
			for (int y = first; y <= last; y++) {
				int a = 0, b = -1;
				// Scanning leftwards, a ends at the leftmost opaque x and b at the rightmost; a
				// row with none writes length 0.
				for (int x = 31; x >= 0; x--) if (f.getRGB(x, y) >>> 24 != 0) {
					a = x;
					b = Math.max(b, x);
				}
				rows.bytes(a, b - a + 1);
				for (int x = a; x <= b; x++) {
					int c = f.getRGB(x, y) >>> 24 == 0 ? 0 : f.getRGB(x, y) & 0xffffff | 0x1000000;
					if (!palette.contains(c)) palette.add(c);
					pixels.writeByte(palette.indexOf(c));
				}
			}
		}
		// u8 count-1, so at most 256 colours; the palette is only complete after every frame,
		// hence rows and pixels are buffered first.
		o.writeByte(palette.size() - 1);
		for (int c : palette) o.bytes(c >> 16 & 255, c >> 8 & 255, c & 255);
		o.writeShort(frames.size());
		o.write(rows.bytes());
		o.write(pixels.bytes());

		// background layers of the perspective and 3D views: 0 clear, 1-4 sky, 5 cloud, 6 rock,
		// 7-8 peak left and right, 9 hill, 10-11 hill top left and right
		int[] bg = new int[24];
		// Twelve static entries, entry i = picture i.
		for (int i = 0; i < 12; i++) bg[2 * i] = i << 21;
		spriteData(o, bg);
		int sky = 0xff3060c0, rock = 0xff707888, hill = 0xff308030;
		png(o, tiles(new int[] {0, sky, 0xff4878d0, 0xff6090e0, 0xff80a8f0, 0xff80a8f0, rock, 0, 0, hill, 0, 0},
				new int[] {0, sky, sky, 0xff4878d0, 0xff6090e0, 0xffffffff, 0xff606878, rock, rock, 0xff287028, hill, hill},
				"........".repeat(40)
				+ "........" + "..xxxx.." + ".xxxxxx." + "xxxxxxxx" + "xxxxxxxx" + ".xxxxxx." + "........" + "........"
				+ "....x......." + "........".repeat(7).substring(4)
				+ ".......x" + "......xx" + ".....xxx" + "....xxxx" + "...xxxxx" + "..xxxxxx" + ".xxxxxxx" + "xxxxxxxx"
				+ "x......." + "xx......" + "xxx....." + "xxxx...." + "xxxxx..." + "xxxxxx.." + "xxxxxxx." + "xxxxxxxx"
				+ "........".repeat(4) + "...x...." + "........".repeat(3)
				+ "........" + ".....xxx" + "...xxxxx" + "..xxxxxx" + ".xxxxxxx" + ".xxxxxxx" + "xxxxxxxx" + "xxxxxxxx"
				+ "........" + "xxx....." + "xxxxx..." + "xxxxxx.." + "xxxxxxx." + "xxxxxxx." + "xxxxxxxx" + "xxxxxxxx"));
		// 19, horizon 16, half field of view 32; then view distance 384.
		o.bytes(19, 16, 32);
		o.writeShort(384);
		o.bytes(64, 4, 8);
		o.writeFloat(60f);
		o.writeFloat(1024f);
		o.writeFloat(10f);
		o.save("ksb.dat");
	}

	/** Kart k seen from above, heading up, turned f * 22.5 degrees counter-clockwise. */
	static BufferedImage kart(Color body, int f) {
		BufferedImage img = image(32, 32);
		Graphics2D g = draw(img);
		// A negative angle turns counter-clockwise on screen because y grows downwards; PI / 8 is
		// 22.5 degrees.
		g.rotate(-f * Math.PI / 8, 16, 16);
		g.setColor(Color.BLACK);
		for (int x : new int[] {7, 21}) for (int y : new int[] {6, 19}) g.fillRect(x, y, 4, 7);
		g.setColor(body);
		g.fillRoundRect(10, 5, 12, 22, 6, 6);
		g.setColor(body.darker());
		// The darker strip marks the front, so frame 0 heads up.
		g.fillRect(11, 5, 10, 3);
		g.setColor(Color.WHITE);
		g.fillOval(13, 14, 6, 6);
		g.setColor(Color.DARK_GRAY);
		g.fillRect(9, 25, 14, 2);
		return img;
	}

	/** Effect frames: crash star (2), dust (2), nitrous flame (2), smoke (2). */
	static BufferedImage effect(int f) {
		BufferedImage img = image(32, 32);
		Graphics2D g = draw(img);
		// Two frames per kind, radius 5 then 8.
		int kind = f / 2, r = 5 + 3 * (f % 2);
		Color[] colors = {new Color(255, 240, 80), new Color(170, 140, 90), new Color(255, 120, 20), new Color(120, 120, 120)};
		g.setColor(colors[kind]);
		if (kind == 0) {
			Path2D p = new Path2D.Float();
			for (int i = 0; i < 16; i++) {
				double a = i * Math.PI / 8, d = i % 2 == 0 ? r + 6 : r - 2;
				if (i == 0) p.moveTo(16 + d * Math.sin(a), 16 - d * Math.cos(a));
				else p.lineTo(16 + d * Math.sin(a), 16 - d * Math.cos(a));
			}
			g.fill(p);
		} else {
			for (int i = 0; i < 3; i++) g.fillOval(6 + i * 7 - r / 2 + 4, 20 - r / 2 - (i % 2) * 3, r, r);
			if (kind == 2) {
				g.setColor(Color.YELLOW);
				g.fillOval(14, 19, 4, 4);
			}
		}
		return img;
	}

	/** Item frames: key (2, turning), power-up box (2 colours, then opened), tyre stack. */
	static BufferedImage item(int f) {
		BufferedImage img = image(32, 32);
		Graphics2D g = draw(img);
		// Frames 0-1 key (wide, narrow), 2 blue box, 3 red box, 4 opened box, 5 tyre stack.
		if (f < 2) {
			g.setColor(new Color(255, 215, 0));
			int w = f == 0 ? 8 : 4;
			g.fillOval(16 - w / 2, 6, w, 8);
			g.fillRect(15, 13, 3, 12);
			g.fillRect(15 + (f == 0 ? 3 : 1), 20, f == 0 ? 4 : 2, 2);
			g.fillRect(15 + (f == 0 ? 3 : 1), 24, f == 0 ? 3 : 2, 2);
		} else if (f < 5) {
			g.setColor(f == 3 ? new Color(240, 60, 60) : new Color(40, 80, 220));
			if (f == 4) g.drawRect(8, 10, 16, 16);
			else {
				g.fillRect(8, 10, 17, 17);
				g.setColor(Color.YELLOW);
				g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 14));
				g.drawString("?", 12, 24);
			}
		} else {
			for (int y = 8; y < 26; y += 6) {
				g.setColor(Color.BLACK);
				g.fillOval(8, y, 16, 6);
				g.setColor(Color.GRAY);
				g.fillOval(13, y + 1, 6, 3);
			}
		}
		return img;
	}

	// ---------------------------------------------------------------------------------------------
	// /0.trk (TrackMap.load, the renderer's readExtra, KartRace.readTrack), one circuit that every
	// track number falls back to:
	//   u8 t, t flags, t sources (tile transforms: identity), palette (u8 count-1, rgb), u8 f, 8, 8,
	//   f x 64 pixels; u8 n floor tiles (int a: bits 0-3 surface (0 road, 1 grass, 2 sand, 4 wall),
	//   bit 4 boost, 7-10 effect shown at speed, base picture << 21); 128, 128, 0, 128x128 tile map;
	//   u16 c, c x int placed sprites (id | x px << 7 | y px << 17, one per 32x32 px cell: start grid
	//   = kart ids 1-8, keys, power-up boxes, tyres, fixed cameras); background layers for the
	//   perspective and 3D views (u8 3, then s8 row, map block: sky 32x32, mountains 32x2, hills
	//   32x2; tiles of /ksb.dat); u8 sections, each 4 corners (u8 x, u8 y in tiles), filled in order
	//   along the lap (section 0 starts at the finish line); u8 0 lane labels; u8 4 lanes (0-2 for the
	//   AI, 3 measures progress), each u8 count and one point per section, near its start; u8 start
	//   heading (0 = +x); u8 4 surfaces x (int velocity gain, int speed damping) 16.16; u8 boost
	//   frames; int speed damping while boosting.
	// The circuit: a rounded rectangle around [44,84]x[48,80] at distance 16 (tiles), driven
	// clockwise from the top straight: road +-5.5, kerbs, grass shoulders, walls at +-8.5..10.5.
	// ---------------------------------------------------------------------------------------------
	static final int[][] PIECES = {{0, 2, 64, 32, 84, 32}, {1, 3, 84, 48, -90}, {0, 3, 100, 48, 100, 80}, {1, 3, 84, 80, 0},
			{0, 4, 84, 96, 44, 96}, {1, 3, 44, 80, 90}, {0, 3, 28, 80, 28, 48}, {1, 3, 44, 48, 180}, {0, 2, 44, 32, 64, 32}};

	/** The point u sections along the lap, off tiles outwards from the centre line. */
	static int[] at(double u, double off) {
		for (int[] p : PIECES) {
			// A u exactly on a piece's end belongs to that piece; a u past 26 throws.
			if (u <= p[1]) {
				double t = u / p[1], x, y;
				if (p[0] == 0) {
					double dx = p[4] - p[2], dy = p[5] - p[3], len = Math.hypot(dx, dy);
					// (dy, -dx) / len is the outward normal on a lap driven clockwise on screen:
					// on the top straight, driven +x, a positive off goes up.
					x = p[2] + t * dx + off * dy / len;
					y = p[3] + t * dy - off * dx / len;
				} else {
					// The angle grows by 90 degrees across the arc, clockwise on screen; arc 1
					// runs from (84, 32) to (100, 48).
					double a = Math.toRadians(p[4] + 90 * t);
					x = p[2] + (16 + off) * Math.cos(a);
					y = p[3] + (16 + off) * Math.sin(a);
				}
				return new int[] {(int) Math.round(x), (int) Math.round(y)};
			}
			u -= p[1];
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Cells already used by placed sprites; track() can run only once per run, since a second pass
	 * would find every cell taken.
	 */
	static final Set<Integer> cells = new HashSet<>();

	static void put(Out o, int id, int[] tile) throws IOException {
		// Tile centre in pixels (8 px tiles): tile (60, 29) gives (484, 236).
		int x = tile[0] * 8 + 4, y = tile[1] * 8 + 4;
		// 32-px cells; 1024 px give 32 per axis, so 5 bits each. Two sprites in one cell are
		// refused.
		if (!cells.add(x >> 5 | y >> 5 << 5)) throw new IllegalStateException("cell taken: " + id);
		// id 7 bits, x from bit 7 (10 bits), y from bit 17.
		o.writeInt(id | x << 7 | y << 17);
	}

	static void track() throws IOException {
		Out o = new Out();
		// pictures: 0 grass, 1 road, 2 wall, 3 boost pad, 4 sand, 5 finish line, 6 kerb
		int[] pal = {0x3a9a3a, 0x2e7d2e, 0x707070, 0x606060, 0xffffff, 0xd02020, 0xffd000, 0xff8000, 0xd8c080, 0xb8a060, 0x101010};
		// Picture i takes pal[base[i]] on '.' and pal[accent[i]] elsewhere.
		int[] base = {0, 2, 5, 6, 8, 10, 5}, accent = {1, 3, 4, 7, 9, 4, 4};
		String pics = "x...x.....x.......x...x...x.......x....x..x.....x.......x....x.."
				+ ".....x..x...........x.........x.....x.......x.......x...x......."
				+ "xxx.xxxx" + "xxx.xxxx" + "........" + "xxxxxxx." + "xxxxxxx." + "........" + "xxx.xxxx" + "........"
				+ "...xx..." + "..xxxx.." + ".xx..xx." + "xx....xx" + "...xx..." + "..xxxx.." + ".xx..xx." + "xx....xx"
				+ "..x....x.....x..x.......x....x.....x..x......x....x...x.....x..."
				+ "xxxx....".repeat(4) + "....xxxx".repeat(4)
				+ "xxxx....".repeat(4) + "....xxxx".repeat(4);
		o.writeByte(7);
		for (int i = 0; i < 7; i++) o.writeByte(0);
		for (int i = 0; i < 7; i++) o.writeByte(i);
		o.writeByte(pal.length - 1);
		for (int c : pal) o.bytes(c >> 16, c >> 8 & 255, c & 255);
		o.bytes(7, 8, 8);
		for (int i = 0; i < 7 * 64; i++) o.writeByte(pics.charAt(i) == '.' ? base[i / 64] : accent[i / 64]);
		// Entry i shows picture i: grass surface 1 with effect 1, wall 4, boost pad bit 4 on road,
		// sand surface 2 with effect 2; finish line and kerb are road.
		int[] floor = {1 | 1 << 7, 0, 4, 16, 2 | 2 << 7, 0, 0};
		o.writeByte(7);
		for (int i = 0; i < 7; i++) o.writeInt(i << 21 | floor[i]);
		o.bytes(128, 128, 0);
		for (int y = 0; y < 128; y++) {
			for (int x = 0; x < 128; x++) {
				// dx and dy are the distance outside [44,84]x[48,80]; off is that distance minus
				// 16, negative inside the centre line. The infield has off -16 and so is grass.
				double cx = x + 0.5, cy = y + 0.5, dx = Math.max(Math.max(44 - cx, cx - 84), 0), dy = Math.max(Math.max(48 - cy, cy - 80), 0);
				double off = Math.hypot(dx, dy) - 16, a = Math.abs(off);
				double corner = Math.toDegrees(Math.atan2(cy - (cy < 64 ? 48 : 80), cx - (cx < 64 ? 44 : 84)));
				// |off| up to 5.5 road, 6.5 kerb, 8.5 grass, 10.5 wall, grass beyond.
				int tile = a <= 5.5 ? 1 : a <= 6.5 ? 6 : a <= 8.5 || a > 10.5 ? 0 : 2;
				// The finish line is column 64 across road and kerbs of the top straight, where
				// section 0 starts.
				if (x == 64 && y < 48 && a <= 6.5) tile = 5;
				else if (a <= 2 && y >= 62 && y < 66) tile = 3;
				else if (dx > 0 && dy > 0 && off > -5.5 && off < -1.5 && (Math.abs(corner + 45) < 20 || Math.abs(corner - 135) < 20)) tile = 4;
				o.writeByte(tile);
			}
		}
		Out placed = new Out();
		// Columns 60, 56, 52, 48 behind the finish line at 64, rows 29 and 34 either side of the
		// centre line; the 4-tile spacing puts each kart in its own 32-px cell.
		for (int i = 0; i < 8; i++) put(placed, 1 + i, new int[] {60 - 4 * (i / 2), i % 2 == 0 ? 29 : 34});
		double[][] items = {{KEY, 4, -3.5}, {KEY, 6, 3.5}, {KEY, 11, 0}, {KEY, 15, -3.5}, {KEY, 18.5, 3.5}, {KEY, 22, 0},
				{BOX, 7.5, -4.5}, {BOX, 7.5, 0}, {BOX, 7.5, 4.5}, {BOX, 20, 0}, {TYRES, 5, -7.5}, {TYRES, 13, 7.5}, {TYRES, 16, -7.5},
				{CAMERA, 1, 11}, {CAMERA, 5.5, 11}, {CAMERA, 9, 11}, {CAMERA, 12.5, 11}, {CAMERA, 16, 11}, {CAMERA, 19.5, 11}, {CAMERA, 23, 11}};
		// Cameras at off 11 stand beyond the walls.
		for (double[] it : items) put(placed, (int) it[0], at(it[1], it[2]));
		o.writeShort(placed.size() / 4);
		o.write(placed.bytes());

		o.writeByte(3);
		o.writeByte(0);
		// Sky entries 1-4 by row, with clouds (5) scattered over rows 18-24.
		map(o, 32, 32, (x, y) -> y > 17 && y < 25 && (x * 7 + y * 3) % 11 == 0 ? 5 : y < 12 ? 1 : y < 20 ? 2 : y < 26 ? 3 : 4);
		o.writeByte(-2);
		// Digits are background entries: 0 clear, 6 rock, 7 and 8 peak left and right.
		map(o, 32, 2, (x, y) -> (y == 0 ? "00780000" : "07668780").charAt(x % 8) - '0');
		o.writeByte(-1);
		map(o, 32, 2, (x, y) -> y == 1 ? 9 : x % 8 == 3 ? 10 : x % 8 == 4 ? 11 : 0);

		int n = 26;
		o.writeByte(n);
		for (int k = 0; k < n; k++) {
			// Corners at off -12 and +12, beyond the walls at 10.5, so each quad spans the whole
			// track: inner start, outer start, outer end, inner end.
			for (int[] p : new int[][] {at(k, -12), at(k, 12), at(k + 1, 12), at(k + 1, -12)}) o.bytes(p[0], p[1]);
		}
		o.bytes(0, 4);
		for (double lane : new double[] {-3.5, 0, 3.5, 0}) {
			o.writeByte(n);
			for (int k = 0; k < n; k++) {
				// 0.15 of a section in, near the section's start; lanes at -3.5, 0 and 3.5, and 0
				// again for progress.
				int[] p = at(k + 0.15, lane);
				o.bytes(p[0], p[1]);
			}
		}
		// Start heading 0 (+x, along the top straight), then 4 surfaces.
		o.bytes(0, 4);
		// 16.16 fixed point: 327680 = 5.0, 458752 = 7.0, 524288 = 8.0; 58982, 52429 and 49152 are
		// about 0.9, 0.8 and 0.75.
		for (int[] gain : new int[][] {{327680, 58982}, {458752, 52429}, {524288, 49152}, {327680, 58982}}) {
			o.writeInt(gain[0]);
			o.writeInt(gain[1]);
		}
		o.writeByte(12);
		// About 0.98 in 16.16 (64225 / 65536).
		o.writeInt(64225);
		o.save("0.trk");
	}
}
