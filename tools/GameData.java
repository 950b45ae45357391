import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the game's resources into the folder given as the first argument: the data file
 * /input.ame (layout in CMain.loadData, SpriteBank.loadHeader, MissionUi.loadFonts and
 * Level.load), single-colour placeholder images and silent placeholder MIDI files. The build runs
 * it before the resources are packed: java tools/GameData.java target/classes
 */
public class GameData {

	// ---------------------------------------------------------------------------------------
	// Texts. The bitmap font draws 4 px a character and 7 px a line.
	static final String[] STRINGS = {
		/* 0 */ "New Game", "Continue", "Options", "Credits", "Exit",
		/* 5 */ "", "Sound", "Vibration", "Menu", "Select",
		/* 10 */ "Change", "On", "Off", "Accuracy", "Hit chance with\nevery firearm.",
		/* 15 */ "Strength", "Weight the asset\ncan carry.", "Endurance", "Damage the asset\ncan take.", "Speed",
		/* 20 */ "Action points\nfor each turn.", "Mission Complete", "Mission Failed", "Asset ", "Armory",
		/* 25 */ "Laboratory", "5: upgrade", "5 buy  6 sell", "", "Start Op",
		/* 30 */ "Move", "Walk", "", "Strafe", "Turn",
		/* 35 */ "Fire", "Items", "", "", "Reload",
		/* 40 */ "Next", "End Turn", "Back", "Abort Op", "Aimed",
		/* 45 */ "Snap", "Burst", "Damage: ", "Range: ", "Clip: ",
		/* 50 */ "Cost: ", "Funds: ", "Load", "Skip", "Rank:\nKills:",
		/* 55 */ "5: next asset", "Recruit", "Marksman", "Sharpshooter", "Trooper",
		/* 60 */ "Heavy", "Runner", "Veteran", "Weight: ", "Weapon",
		/* 65 */ "", "Enemy turn", "Pick a target", "Briefing", "Not enough funds",
		/* 70 */ "Too heavy", "Maximum reached", "Out of ammo", "Not enough AP", "No target",
		/* 75 */ "The last mission is over.\nEvery report is filed.",
		"The squad flies home\nbefore dawn.",
		"The command center\ngoes quiet.",
		"Thank you for playing.",
		"The End",
	};

	// funds, lab base cost, lab cost per point, start stats, weapon switch AP, then for each
	// weapon class reload AP and spare clips, then item AP
	static final int[] GLOBALS = { 1000, 20, 2, 60, 20, 15, 3, 20, 3, 25, 2, 25, 2, 30, 2, 40, 1, 30 };

	// firearms: name, min, max damage, range, weight, price, unlock mission,
	// aimed AP, aimed %, burst AP, burst %, snap AP, snap %, magazine, class
	static final Object[][] FIREARMS = {
		{ "Pistol", 8, 14, 5, 5, 100, 0, 25, 75, 0, 0, 15, 55, 12, 0 },
		{ "Revolver", 12, 18, 5, 6, 150, 1, 25, 80, 0, 0, 15, 50, 6, 0 },
		{ "SMG", 6, 12, 6, 10, 250, 0, 30, 60, 20, 35, 15, 45, 30, 1 },
		{ "MachPistol", 6, 10, 5, 8, 300, 1, 0, 0, 15, 30, 12, 45, 20, 1 },
		{ "Shotgun", 15, 30, 3, 15, 300, 0, 0, 0, 0, 0, 20, 70, 6, 2 },
		{ "Combat SG", 15, 28, 3, 16, 450, 1, 0, 0, 25, 50, 20, 65, 8, 2 },
		{ "Rifle", 12, 20, 8, 15, 400, 0, 35, 85, 25, 40, 20, 60, 20, 3 },
		{ "Carbine", 10, 18, 7, 12, 500, 1, 30, 80, 20, 45, 15, 60, 25, 3 },
		{ "Sniper", 25, 40, 12, 20, 600, 0, 40, 95, 0, 0, 30, 40, 5, 4 },
		{ "Marksman", 20, 32, 10, 18, 750, 1, 35, 90, 0, 0, 25, 50, 10, 4 },
		{ "MG", 10, 16, 8, 30, 700, 0, 0, 0, 30, 35, 25, 40, 50, 5 },
		{ "Heavy MG", 14, 20, 8, 35, 900, 1, 0, 0, 35, 35, 0, 0, 60, 5 },
	};
	// grenades (kind 1): name, min, max damage, range, weight, price, unlock mission
	static final Object[][] GRENADES = {
		{ "Frag", 20, 35, 5, 3, 80, 0 },
		{ "HE Grenade", 30, 45, 4, 5, 150, 1 },
		{ "Mini Frag", 10, 20, 6, 2, 50, 0 },
	};
	// armour (kind 2), item indices 15 to 17: name, min, max protection, 0, weight, price, unlock
	static final Object[][] ARMOUR = {
		{ "Vest", 2, 5, 0, 10, 200, 0 },
		{ "Kevlar", 4, 8, 0, 15, 400, 0 },
		{ "Heavy Armr", 6, 12, 0, 25, 700, 1 },
	};
	// repair modules (kind 3): name, heal, 0, 0, weight, price, unlock
	static final Object[][] REPAIRS = {
		{ "Medkit", 30, 0, 0, 3, 100, 0 },
	};

	// ---------------------------------------------------------------------------------------
	// Levels. Map codes: '.' floor, '#' wall, '*' floor holding the mission item, 'A' to 'D' the
	// start tiles of agents 0 to 3 (facing north), 'a' to 'i' enemies with the entries below.
	// Enemy entries: facing, health, firearm item, accuracy %, flags (1 = assassination target).
	static final Object[][] LEVELS = {
		{
			new String[] {
				"OPERATION FIRST LIGHT",
				"",
				"A cell has taken an old depot",
				"at the edge of the city.",
				"",
				"Objective: eliminate all",
				"hostiles in the depot.",
				"",
				"Reward: 500",
			},
			1, 500,
			new String[] {
				"...........",
				"..a....#...",
				"..###..#...",
				".......#.b.",
				"...........",
				"....##.....",
				"....#......",
				"..AB.......",
				"..CD.......",
			},
			new int[][] { { 4, 40, 0, 45, 0 }, { 4, 40, 2, 40, 0 } },
		},
		{
			new String[] {
				"OPERATION GLASS KEY",
				"",
				"A courier case is hidden in",
				"a guarded yard.",
				"",
				"Objective: retrieve the case",
				"and bring an asset to it.",
				"",
				"Reward: 700",
			},
			2, 700,
			new String[] {
				"#.......*..",
				"#..###.....",
				"#..b.#..c..",
				"#....#.....",
				"#..........",
				"..##...##..",
				"......a....",
				"..AB.......",
				"..CD.......",
			},
			new int[][] { { 4, 45, 0, 45, 0 }, { 4, 45, 2, 45, 0 }, { 4, 50, 6, 50, 0 } },
		},
		{
			new String[] {
				"OPERATION NIGHT HERON",
				"",
				"The cell leader meets his",
				"guards in a warehouse.",
				"",
				"Objective: take out the",
				"marked target.",
				"",
				"Reward: 900",
			},
			3, 900,
			new String[] {
				"...........",
				".##..a..##.",
				".#...b...#.",
				".#.......#.",
				"......c....",
				"...........",
				".....#.....",
				"..AB.#.....",
				"..CD.......",
			},
			new int[][] { { 4, 50, 6, 50, 0 }, { 4, 60, 1, 40, 1 }, { 4, 50, 2, 50, 0 } },
		},
	};

	// ---------------------------------------------------------------------------------------
	// Images i0.png to i11.png: width, height, colour. Index 9 has the layout of 8 (the font).
	static final int[][] IMAGES = {
		{ 176, 40, 0x2a4d69 }, { 32, 16, 0x4b86b4 }, { 64, 64, 0x3c6e47 }, { 176, 8, 0x8c8c3c },
		{ 256, 128, 0x5a4632 }, { 16, 16, 0x3cb44b }, { 16, 16, 0xe6194b }, { 16, 16, 0xffe119 },
		{ 3, 5, 0xffffff }, { 3, 5, 0x808080 }, { 16, 16, 0x46f0f0 }, { 176, 150, 0x1e1e46 },
	};

	// ---------------------------------------------------------------------------------------
	public static void main(String[] args) throws IOException {
		File out = new File(args.length > 0 ? args[0] : "target/classes");
		out.mkdirs();
		try (FileOutputStream f = new FileOutputStream(new File(out, "input.ame"))) {
			f.write(data());
		}
		for (int i = 0; i < IMAGES.length; i++) {
			BufferedImage img = new BufferedImage(IMAGES[i][0], IMAGES[i][1], BufferedImage.TYPE_INT_RGB);
			for (int y = 0; y < IMAGES[i][1]; y++)
				for (int x = 0; x < IMAGES[i][0]; x++)
					img.setRGB(x, y, IMAGES[i][2]);
			ImageIO.write(img, "png", new File(out, "i" + i + ".png"));
		}
		// One silent note: a note-on with velocity 0, then the end of the track.
		byte[] midi = hex("4D546864000000060000000100604D54726B0000000C00903C0060803C0000FF2F00");
		for (int i = 0; i <= 4; i++) {
			try (FileOutputStream f = new FileOutputStream(new File(out, "m" + i + ".mid"))) {
				f.write(midi);
			}
		}
	}

	// ---------------------------------------------------------------------------------------
	static byte[] data() {
		Out o = new Out();
		o.b(0xA5);
		o.s(1010);
		o.str("game data");
		for (int i = 0; i < 80; i++) o.str(STRINGS[i]);
		for (int g : GLOBALS) o.s(g);
		o.s(FIREARMS.length + GRENADES.length + ARMOUR.length + REPAIRS.length);
		o.b(FIREARMS.length);
		for (Object[] w : FIREARMS) {
			o.b(0xA5);
			item(o, w);
			// aimedCost, aimedAccuracy, burstCost, burstAccuracy, groupTimers (unread),
			// snapCost, snapAccuracy, magazineSize, weaponClass
			int[] g = { n(w[7]), n(w[8]), n(w[9]), n(w[10]), 0, n(w[11]), n(w[12]), n(w[13]), n(w[14]) };
			for (int v : g) o.s(v);
			o.b(0xA5);
		}
		for (Object[][] kind : new Object[][][] { GRENADES, ARMOUR, REPAIRS }) {
			o.b(kind.length);
			for (Object[] e : kind) {
				o.b(0xA5);
				item(o, e);
				o.b(0xA5);
			}
		}
		o.b(0xA5);
		sprites(o);
		o.b(0x81);
		o.b(LEVELS.length);
		int table = o.size();
		for (int i = 0; i < LEVELS.length; i++) o.s(0);
		int animField = o.size();
		o.s(0);
		for (int i = 0; i < LEVELS.length; i++) {
			o.patch(table + 2 * i, o.size());
			level(o, LEVELS[i]);
		}
		o.patch(animField, o.size());
		// animation table: no animations, the fonts follow at once
		o.b(0xE7);
		o.b(0);
		o.s(o.size() + 2);
		// font 0 on image 8: every character from 33 to 126 is the one glyph frame
		o.b(1);
		o.b(0xF1);
		o.b(8);
		o.i(33);
		o.i(126);
		for (int c = 33; c <= 126; c++) o.b(0);
		o.b(0xEE);
		return o.toByteArray();
	}

	// name, min value, max value, range, weight, price, unlock mission (CMain.readItem)
	static void item(Out o, Object[] e) {
		o.str((String) e[0]);
		for (int k = 1; k <= 6; k++) o.s(n(e[k]));
	}

	// Frame numbers that Level draws are the constants at the top of Level.java.
	static void sprites(Out o) {
		o.b(0xAE);
		o.b(IMAGES.length);
		for (int i = 0; i < IMAGES.length; i++) o.str("i" + i + ".png");
		o.b(0xAE);
		java.util.List<int[]> f = new java.util.ArrayList<>();
		// image, origin x, y, width, height, offset x, y
		f.add(new int[] { 0, 0, 0, 176, 40, 0, 0 });           // 0 banner
		f.add(new int[] { 1, 0, 0, 5, 5, 0, 0 });              // 1, 2 menu markers
		f.add(new int[] { 1, 0, 0, 5, 5, 0, 0 });
		f.add(new int[] { 1, 0, 0, 32, 16, 0, 0 });            // 3 logo
		f.add(new int[] { 2, 0, 0, 64, 64, 0, 0 });            // 4 lab picture
		f.add(new int[] { 2, 0, 0, 48, 48, 24, 24 });          // 5 command center
		f.add(new int[] { 3, 0, 0, 8, 8, 0, 0 });              // 6, 7 title bar icons
		f.add(new int[] { 3, 0, 0, 8, 8, 0, 0 });
		f.add(new int[] { 3, 0, 0, 8, 6, 0, 0 });              // 8, 9 arrows
		f.add(new int[] { 3, 0, 0, 8, 6, 0, 0 });
		for (int k = 0; k < 9; k++)                            // 10-15 weapon classes, 16-18 items
			f.add(new int[] { 3, 0, 0, 16, 8, 8, 4 });
		f.add(new int[] { 3, 0, 0, 176, 4, 0, 4 });            // 19 action bar strip
		f.add(new int[] { 3, 0, 0, 8, 8, 0, 0 });              // 20, 21 health and AP icons
		f.add(new int[] { 3, 0, 0, 8, 8, 0, 0 });
		f.add(new int[] { 3, 0, 0, 2, 2, 0, 0 });              // 22 dot
		// 23-122 on image 4: 23 floor, 24 wall, 25 mission item; the effect frames at the corners
		// loadEffects copies from
		int[][] effects = { { 31, 0, 87 }, { 75, 48, 91 }, { 87, 240, 102 }, { 91, 0, 103 }, { 95, 80, 103 },
			{ 99, 96, 103 }, { 108, 64, 88 }, { 112, 208, 87 }, { 122, 32, 107 } };
		for (int k = 23; k <= 122; k++) {
			int[] fr = { 4, 0, 0, 16, 16, 8, 8 };
			for (int[] e : effects)
				if (e[0] == k) { fr[1] = e[1]; fr[2] = e[2]; }
			if (k == 23) fr = new int[] { 4, 0, 0, 2, 2, 1, 1 };
			if (k == 25) fr = new int[] { 4, 0, 0, 6, 6, 3, 3 };
			f.add(fr);
		}
		// 123-130 agent on image 5, 132-139 enemy on image 6, facing 0 (north) to 7 (north-west):
		// a 10 x 10 square pushed 3 px towards the facing; 131 and 140 the dead
		int[] dx = { 0, 1, 1, 1, 0, -1, -1, -1 }, dy = { -1, -1, 0, 1, 1, 1, 0, -1 };
		for (int img = 5; img <= 6; img++) {
			for (int d = 0; d < 8; d++)
				f.add(new int[] { img, 0, 0, 10, 10, 5 - 3 * dx[d], 5 - 3 * dy[d] });
			f.add(new int[] { img, 0, 0, 10, 4, 5, 2 });
		}
		// 141-145 on image 7: selection bar under the tile, target bar over it, throw cursor,
		// blast, shot
		f.add(new int[] { 7, 0, 0, 14, 2, 7, -6 });
		f.add(new int[] { 7, 0, 0, 14, 2, 7, 8 });
		f.add(new int[] { 7, 0, 0, 6, 6, 3, 3 });
		f.add(new int[] { 7, 0, 0, 16, 16, 8, 8 });
		f.add(new int[] { 7, 0, 0, 2, 2, 1, 1 });
		f.add(new int[] { 8, 0, 0, 3, 5, 0, 0 });              // 146 font glyph
		f.add(new int[] { 11, 0, 0, 176, 150, 0, 0 });         // 147 ending picture
		o.s(f.size());
		for (int[] fr : f) {
			o.b(fr[0]);
			for (int k = 1; k < 7; k++) o.s(fr[k]);
		}
		o.b(0xAE);
		int[] clips = new int[33];
		clips[1] = 1; clips[2] = 2; clips[3] = 3; clips[4] = 4; clips[5] = 6; clips[6] = 7; clips[7] = 8;
		clips[8] = 9;
		for (int k = 9; k <= 17; k++) clips[k] = k + 1;
		clips[19] = 19; clips[20] = 20; clips[21] = 21; clips[29] = 5; clips[31] = 22; clips[32] = f.size() - 1;
		o.b(clips.length);
		for (int c : clips) o.s(c);
	}

	// The block Level.load reads.
	static void level(Out o, Object[] l) {
		String[] lines = (String[]) l[0];
		String[] map = (String[]) l[3];
		int[][] enemies = (int[][]) l[4];
		o.b(0x4C);
		o.b(lines.length);
		for (String s : lines) o.str(s);
		o.b(n(l[1]));
		o.s(n(l[2]));
		o.b(16);
		o.b(16);
		int w = map[0].length(), h = map.length;
		o.b(w);
		o.b(h);
		int[][] agents = new int[4][];
		int[][] foes = new int[enemies.length][];
		for (int r = 0; r < h; r++)
			for (int c = 0; c < w; c++) {
				char ch = map[r].charAt(c);
				o.b(ch == '#' ? 1 : ch == '*' ? 2 : 0);
				if (ch >= 'A' && ch <= 'D') agents[ch - 'A'] = new int[] { c, r };
				if (ch >= 'a' && ch <= 'i') foes[ch - 'a'] = new int[] { c, r };
			}
		for (int[] a : agents) {
			o.b(a[0]);
			o.b(a[1]);
			o.b(0);
		}
		o.b(enemies.length);
		for (int k = 0; k < enemies.length; k++) {
			o.b(foes[k][0]);
			o.b(foes[k][1]);
			for (int v : enemies[k]) o.b(v);
		}
		o.b(0x4C);
	}

	static int n(Object v) {
		return ((Integer) v).intValue();
	}

	static byte[] hex(String s) {
		byte[] b = new byte[s.length() / 2];
		for (int i = 0; i < b.length; i++) b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
		return b;
	}

	/** Little-endian writer for CMain's read helpers. */
	static final class Out extends ByteArrayOutputStream {
		void b(int v) { write(v & 0xff); }
		void s(int v) { b(v); b(v >> 8); }
		void i(int v) { s(v); s(v >> 16); }
		void str(String t) {
			b(t.length());
			for (int k = 0; k < t.length(); k++) s(t.charAt(k));
		}
		void patch(int at, int v) {
			buf[at] = (byte) v;
			buf[at + 1] = (byte) (v >> 8);
		}
	}
}
