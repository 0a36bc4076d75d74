package app.village;

import model.Icon;
import model.Entry;
import model.Card;
import model.Building;
import java.util.Vector;
import kairo.android.text.LocaleUtil;
import kairo.android.ui.Fonts;
import kairo.android.ui.Graphics;
import data.Rules;
import data.Traveler;
import graphics.Bar;
import screen.Game;

public final class VillagePanel extends BasePanel
{
	public Vector entries;
	// scroll state shared by list panels
	private int scrollOffset;
	private int animFrame;
	// totals shown in the repair cost panel
	public int count2;
	public int depth;
	public int cursor2;
	public Traveler traveler;
	public Card building;
	public int[] ids;
	public int mode;
	private int selectedRow;

	public static VillagePanel createConfirm(String title)
	{
		VillagePanel panel = create(title, "好的\t不要");
		panel.mode = 15;
		return panel;
	}

	public static VillagePanel createSelectable(String title, String content)
	{
		VillagePanel panel = create(title, content);
		// Selectable panels start with row 1 highlighted, where other panels start at 0.
		panel.selectedRow = 1;
		return panel;
	}

	// moves the cursor up or down, wrapping around the list
	private void moveSelection(int totalCount, int visibleCount)
	{
		int sel = selectedRow;
		// An empty list pins the selection to 0 and skips the scroll adjustment.
		if (totalCount <= 0) {
			sel = 0;
		} else {
			if (Input.isPressed(131072)) {
				sel--;
				// Adding totalCount before the modulo keeps the result non-negative, because
				// Java's % keeps the sign of the dividend: with sel 0 and 5 rows, (-1 + 5) % 5 = 4
				// wraps to the last row.
				sel = (sel + totalCount) % totalCount;
			} else if (Input.isPressed(524288)) {
				sel++;
				// Stepping past the last row wraps to the first: with sel 4 and 5 rows, 5 % 5 = 0.
				sel = sel % totalCount;
			}
			adjustScroll(totalCount, visibleCount, sel);
		}
		selectedRow = sel;
	}

	private void drawPanel(Graphics g)
	{
		if (mode == 42) {
			String title2 = building != null ? building.name : LocaleUtil.localize("全部建筑");
			title2 = formatText("<0>一览", title2);
			// Two pages: cursor2 0 shows name, product and value columns, and cursor2 1 shows
			// yearly visitors and last month's profit.
			int[] r = layoutPagedFrame(g, 218, 186, title2, 8, 24, 21, 7, cursor2, 2);

			int rx = r[9] + 10;
			int ry = r[6] - 16;
			drawFrame(g, r, entries.size(), 7, 0x020000);

			// 标题
			g.setColor(Graphics.rgb(0x3c, 0x64, 0xc8));
			if (cursor2 == 0) {
				g.drawString("名前", r[9] + 10, ry);
				if (building == null || building.category == 3) {
					g.drawString("商品", r[7] - 124, ry);
				}
				if (building != null) {
					int c2 = building.labelIndex(0);
					if (c2 != -1) {
						g.drawText(Card.valueLabels[c2], r[7] - 10, ry, 4);
					}
				}
			} else {
				g.drawString("名称", r[9] + 10, ry);
				g.drawText("年间利用", r[7] - 90, ry, 4);
				g.drawText("先月利益", r[7] - 10, ry, 4);
			}
			ry = r[6] + 7;
			for (int i = 0; i < 7; i++) {
				// scrollOffset is the first visible row, and at most 7 rows are drawn. Slots past
				// the end of entries are left blank.
				int idx = scrollOffset + i;
				if (idx < entries.size()) {
					Rules b = (Rules)entries.elementAt(idx);
					String raw = b.label;
					if (selectedRow == idx) {
						g.setColor(Game.selectionColor);
						g.fillRect(rx - 1, ry - 1, r[7] - 10 - rx + 1, 14f);
					}
					// The hit id ORs the row index into 0x20000 so a tap can be mapped back to its
					// row. The area is one pixel wider than the highlight.
					Bar.addHitArea(g, 11, rx - 1, ry - 1, r[7] - 10 - rx + 2, 14, 0x20000 | idx);

					g.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
					// building name
					g.drawWithFont(Fonts.get("10,,+1"), raw, rx, ry);
					if (cursor2 == 0) {
						String pname = "";
						g.setRgb(0x1e, 0x1e, 0x1e);
						if (b.card.category == 3) {
							if (b.productIndex == -1) {
								g.drawWithFont(Fonts.get("10,,+1"), "------", r[7] - 124 + 20, ry);
							} else {
								Entry prod = game.entryTable[b.productIndex];
								game.icons.drawIcon(g, r[7] - 124, ry - 1, 20, prod.icon);
								pname = prod.name;
								g.drawWithFont(Fonts.get("10,,+1"), pname, r[7] - 124 + 20, ry);
							}
						}
						game.drawNumber(g, 0x29, b.getValue(1), r[7] - 10, ry, 0, 0 | 4);
					} else {

						g.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
						g.drawWithFontAnchored(Fonts.get("10,,+1"), formatPair("<0>人", b.getYearlyVisitors()), r[7] - 90, ry, 4);
						// Only negative profit turns red. The colour is reset for each row at the
						// top of this branch.
						if (b.profit < 0) g.setColor(Graphics.rgb(0xc8, 0, 0));
						g.drawWithFontAnchored(Fonts.get("10,,+1"), formatMoney(b.profit), r[7] - 10, ry, 4);
					}

					if (selectedRow == idx && Game.isFocused(this)) {
						game.icons.sprites[11].draw(g, rx - 10, ry + 6, game.icons.frame);
					}
					// Rows are 16 px apart, and the y position only advances for rows that exist.
					ry += 16;
				}

			}
			ry = r[8] + 4;
			g.setColor(Graphics.rgb(0x3c, 0x64, 0xc8));
			if (building != null) {
				g.drawStringAnchored("点击移动至该建筑", 120f, ry, 2);
			} else {
				// Without a building filter, the footer shows the selected row's card and its
				// position, truncated to whole numbers.
				Rules b = (Rules)entries.elementAt(selectedRow);
				g.drawString(b.card.name, rx, ry);
				g.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
				g.drawText(formatText("住所(<0>,<1>)", (int) b.position.x + "\t" + (int) b.position.y), r[7] - 10, ry, 4);
			}
		}
		// ===== 修理费 mode 40: 显示 entries 列表 + 合计 =====
		else if (mode == 40) {
			int[] r = layoutFrame(g, 218, 186, "维修费详情", 8, 24, 21, 4);

			int rx = r[9] + 10;
			int ry = r[6] - 16;
			drawFrame(g, r, entries.size(), 7, -1);

			g.setColor(Graphics.rgb(0x3c, 0x64, 0xc8));
			g.drawText("名称", r[9] + 10, ry, 17);
			g.drawText("建筑", r[7] - 80, ry, 4);
			g.drawText("维修费", r[7] - 10, ry, 4);
			ry = r[6] + 7;
			for (int i = 0; i < 7; i++) {
				int idx = scrollOffset + i;
				if (idx < entries.size()) {
					// e[0] == 0 marks a card row (card index, count, cost). Any other value marks
					// a building row, where e[1] indexes buildingTable and e[3] is the cost.
					int[] e = (int[])entries.elementAt(idx);
					if (e[0] == 0) {
						g.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
						g.drawWithFontAnchored(Fonts.get("10,,+1"), game.cardTable[e[1]].name, rx, ry, 17);
						g.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
						g.drawWithFontAnchored(Fonts.get("10,,+1"), String.valueOf(e[2]), r[7] - 86, ry, 4);
						g.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
						g.drawWithFontAnchored(Fonts.get("10,,+1"), formatMoney(e[3]), r[7] - 10, ry, 4);
					} else {
						Building b2 = game.buildingTable[e[1]];
						game.drawCharacter(g, rx + 8, ry + 12, 1, 1, b2.id);
						g.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
						g.drawWithFontAnchored(Fonts.get("10,,+1"), b2.name, rx + 20, ry, 17);
						g.setColor(Graphics.rgb(0x1e, 0x1e, 0x1e));
						g.drawWithFontAnchored(Fonts.get("10,,+1"), formatMoney(e[3]), r[7] - 10, ry, 4);
					}
					ry += 16;
				}
			}
			ry = r[8] + 4;
			g.setColor(Graphics.rgb(0x3c, 0x64, 0xc8));
			g.drawText("合计", r[9] + 10, ry, 17);
			g.setColor(Graphics.rgb(0x00, 0x00, 0x00));
			// The totals come from count2 and depth, not from summing the visible rows.
			g.drawText(String.valueOf(count2), r[7] - 86, ry, 4);

			g.drawText(formatMoney(depth), r[7] - 10, ry, 4);
		}
		else if (mode == 46) {
			// delegate to generic panel
			drawSubPanel(g, 2);
		} else if (mode == 47) {
			int[] r = layoutPagedFrame(g, 218, 154, "动物情报", 8, 24, 21, 4, cursor2, ids.length);
			int rx = r[9] + 10;

			// cursor2 is the page index and must stay within ids.
			Building b = game.buildingTable[ids[cursor2]];
			int ry = r[6] - 16;
			g.setRgb(0, 0, 0);
			g.drawStringAnchored(b.name, 120f, ry, 2);
			ry = r[6] + 9 + 4;
			int expression = Game.getPose(b, 0x1a);
			game.drawCharacter(g, rx + 22, ry + 28, expression, game.getAnimFrame(b, 0x03, animFrame, false),
					b.id);

			if (b.hasFlag(8)) {
				// find the kind-4 entry that targets this character
				Entry weapon = null;
				// The first kind-4 entry whose targets are (1, this character's id) is used.
				for (int i = 0; i < game.entryTable.length; i++) {
					Entry candidate = game.entryTable[i];
					if (candidate.kind == 4
							&& candidate.targets[0] == 1
							&& candidate.targets[1] == b.id) {
						weapon = candidate;
						break;
					}
				}
				int y = ry;
				for (int i = 0; i < weapon.effects.length; i++) {
					// Zero effects are skipped so the remaining lines pack together 17 px apart.
					if (weapon.effects[i] != 0) {
						g.setRgb(0x3c, 0x64, 0xc8);
						g.drawString(Building.effectLabels[i], 80f, y);
						g.setRgb(0x1e, 0x1e, 0x1e);
						if (weapon.effects[i] < 0) g.setRgb(200, 0, 0);
						g.drawString((weapon.effects[i] > 0 ? "+" : "") + weapon.effects[i], 120f, y);
						y += 17;
					}
				}
			} else {
				int y = ry;
				for (int i = 0; i < Building.shownStats.length; i++) {
					int efx = Building.shownStats[i];
					g.setRgb(0x3c, 0x64, 0xc8);
					g.drawString(Building.statLabels[efx], 80f, y);

					// This leaves 22 px left of the right margin for the numeric value.
					int tx = r[7] - 10 - 18 - 4;
					int val = b.getStat(efx);
					int type = 1;
					// Stat 0 uses gauge type 2, and every other stat uses type 1.
					if (efx == 0) type = 2;
					game.drawGauge(g, 106, y, tx - 106, val, Building.statMaxima[efx], type);
					g.setRgb(0x1e, 0x1e, 0x1e);
					g.drawNumber((long)b.getStat(efx), r[7] - 10, y);
					y += 17;
				}
			}

			int bx = r[9] + 10;
			int bw = r[7] - 10 - bx;

			// 技能 box
			ry += 40;
			int labelX = bx + 17;
			g.setColor(Game.frameColor);
			// The box is two 17 px rows. The vertical divider runs from ry-3 to ry+31, and the
			// horizontal one sits at ry+14.
			g.drawRect(bx - 1, ry - 3, bw + 2, 35f);
			// 分割线, 竖向
			g.drawLine(labelX, ry - 3, labelX, ry - 2 + 12 + 6
					- 2 + 17);
			g.setRgb(255, 255, 255);
			// The white fill covers only the label column, inside the border.
			g.fillRect(bx, ry - 2, labelX - bx, 33f);

			// 分割线, 横向
			g.setColor(Game.frameColor);
			g.drawLine(labelX, ry - 3 + 17, bx + bw - 1, ry - 3 + 17);

			g.setRgb(0x3c, 0x64, 0xc8);
			// trim drops the trailing space that is kept in the localization key.
			g.drawText(LocaleUtil.localize("技 ").trim(), (labelX - bx) / 2 + bx + 1, ry + 1, 2);
			g.drawText(LocaleUtil.localize("能 ").trim(), (labelX - bx) / 2 + bx + 1, ry + 17 - 1,
					2);

			g.setRgb(0x1e, 0x1e, 0x1e);
			if (b.skillIndex == -1) {
				g.drawText("-", (bx + bw - labelX) / 2 + labelX + 1, ry, 2);
			} else {
				Icon icon = b.getSkill();
				game.icons.drawIcon(g, labelX + 2, ry - 1, 20, icon.icon);
				g.drawString(icon.name, labelX + 2 + 16, ry);
				g.setRgb(0x1e, 0x1e, 0x1e);
				g.drawWrapped(Fonts.get("10,,+1"), icon.description, labelX
						+ 2
						+ (bx + bw - (labelX + 2)) / 2, ry + 17, 2);
			}

			// Bottom
			ry = r[8] + 4;
			g.setRgb(0x3c, 0x64, 0xc8);
			if (b.hasFlag(8)) {
				g.drawStringAnchored("装备的人可以骑乘", 120f, ry, 2);
			} else {
				g.drawStringAnchored("装备的人可以将参加战斗", 120f, ry, 2);
			}
		}
		// ===== 旅行者情报 mode 48: 来访频率等 =====
		else if (mode == 48) {
			int[] r = layoutFrame(g, 208, 122, "旅行者情报", 8, 24, 21, 4);

			int rx = r[9] + 10;
			int ry = r[6] - 16;
			// 旅行者NPC
			Building b = traveler.getVisitor();
			g.setRgb(0, 0, 0);
			g.drawStringAnchored(b.name, 120f, ry, 2);
			ry = r[6] + 9 + 7;
			game.drawCharacter(g, rx + 22, ry + 28, 5, game.getCycleFrame(5, animFrame),
					b.id);
			// 来访频率
			g.setRgb(0x3c, 0x64, 0xc8);
			{
				g.drawString("来访频率", 80f, ry);
				// An interval of 120 or less reads 高, 121 to 600 reads 普通, and above 600 reads 低.
				// For example, 300 gives 普通.
				String txt = (b.visitInterval <= 120 ? "高" : (b.visitInterval <= 600
						? "普通" : "低"));
				g.setRgb(0x1e, 0x1e, 0x1e);
				g.drawText(txt, r[7] - 10, ry, 4);
			}
			// 使用的金额
			{
				int sum = 0;
				for (int i = 0; i < traveler.purchases.size(); i++) {
					// Element 2 of each purchase record is the amount spent.
					sum += ((int[])traveler.purchases.elementAt(i))[2];
				}
				g.setRgb(0x3c, 0x64, 0xc8);
				ry += 17;
				g.drawString("使用的金额", 80f, ry);
				g.setRgb(0x1e, 0x1e, 0x1e);
				g.drawText(formatMoney(sum), r[7] - 10, ry, 4);
			}
			// Bottom
			ry = r[8] + 4;
			g.setRgb(0x3c, 0x64, 0xc8);
			g.drawStringAnchored("旅行者会在各店铺购物", 120f, ry, 2);
			Bar.flush();
		}
	}

}
