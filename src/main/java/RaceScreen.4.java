import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class RaceScreen extends GameView {

	private boolean paused = false;

	private int cursorIndex;

	private int areaWidth;

	private int areaHeight;

	private int seconds;

	private int minutes;

	private int balance;

	private int countdown;

	private int cameraMode;

	private int lineCount = 0;

	private int setting = 2;

	private int anchorX;

	private int anchorY;

	private int ballX;

	private int ballY;

	private int usedPoints = -1;

	private int maxPoints;

	private int specialPoints;

	private int comboCount;

	private int level;

	private int timer = 0;

	private int lineHeight;

	private int[] carPosX;

	private int[] carDist;

	private int[] carFinished;

	private int[] screenX;

	private int[] screenY;

	private int[] blockHealth;

	private int dialogState;

	private int cooldown;

	private Image arrowImage = null;

	private Image cloudImage = null;

	private Image buttonImage = null;

	private Image backImage = null;

	private Image iconImage = null;

	private Image markerImage = null;

	private int[] handles;

	private int[] laneTypes;

	private int lastY;

	private int[] heights;

	private int active;

	private boolean fullRedraw;

	private int baseY;

	private int horizonY;

	private int trackLength;

	private int graphWidth;

	/**
	 * Fills rows y1..y2 one pixel tall. The left edge moves from x1 to x2 and the right edge from
	 * x1 to rightLimit. For example, with x1=50, x2=40, rightLimit=70 and rows 0..10, row 5 spans
	 * 45..60.
	 */
	private void fillSlice(Graphics g, int x1, int y1, int x2, int y2, int rightLimit) {
		int dy = y2 - y1;
		// Clamping dy keeps the divisions below off zero when y2 <= y1.
		if (dy <= 0)
			dy = 1;

		// Vertical left edge: only the right edge is interpolated
		if (x1 == x2) {
			for (int y = y1, dx; y <= y2; ++y) {
				dx = y - y1;
				g.fillRect(x1, y, ((x1 * (dy - dx)) / dy) + ((rightLimit * dx) / dy) - x1, 1);
			}
			return;
		}

		// Vertical right edge: only the left edge is interpolated
		if (x1 == rightLimit) {
			for (int y = y1, dx, lx; y <= y2; ++y) {
				lx = (((x1 * (dy - (dx = y - y1))) / dy) + ((x2 * dx) / dy));
				g.fillRect(lx, y, x1 - lx, 1);
			}
			return;
		}

		for (int y = y1, dx, lx, rx; y <= y2; ++y) {
			lx = (((x1 * (dy - (dx = y - y1))) / dy) + ((x2 * dx) / dy));
			rx = (((x1 * (dy - dx)) / dy) + ((rightLimit * dx) / dy));
			g.fillRect(lx, y, rx - lx, 1);
		}
	}

	private static void fillGradientRows(Graphics g, int x1, int y1,
			int x2, int x3, int y3, int x4, int rowHeight) {

		// For an empty or inverted span the loop never runs, so j = 0 is never used as a divisor.
		// rowHeight has to be positive or the loop never ends.
		if (y3 - y1 < 1)
			rowHeight = y3 - y1;

		for (int i = y1, j = y3 - y1, k, dy, dx, dw, dx2; i < y3; i += rowHeight) {
			// k is measured at the row's lower edge. With x1=0, x3=100 over 100 rows and rowHeight
			// 20, the first row starts at x 20.
			dx = (x1 * (dy = j - (k = i + rowHeight - y1)) / j)
					+ (x3 * k / j);
			dx2 = (x2 * (j - k) / j) + (x4 * k / j);
			dw = dx2 - dx;
			g.fillRect(dx, i, dw, rowHeight);
		}
	}

	/**
	 * Components must stay within 0..255 for setColor. For example, with brightness 2 and theme 1,
	 * colorValue 0 gives 105, 84, 52.
	 */
	private static void setThemeColor(Graphics g, int colorValue,
			int themeId, int brightness) {

		int r, gc, b;

		if (brightness == 2 || brightness == 3) {
			if (themeId == 1) {
				int thornColor = colorValue + 128 - 40;
				r = (thornColor * 12) / 10;
				gc = (thornColor * 192) / 20 / 10;
				b = (thornColor * 120) / 20 / 10;

			} else {

				int flowerColor = colorValue + 128;
				r = (flowerColor * 12) / 10;
				gc = (flowerColor * 192) / 20 / 10;
				b = (flowerColor * 120) / 20 / 10;
			}
		} else if (themeId == 0) {
			r = colorValue + 128;
			gc = 0;
			b = 0;

		} else {

			int rowColor = colorValue + 191;
			r = rowColor;
			gc = rowColor;
			b = rowColor;
		}

		g.setColor(r, gc, b);
	}

	/**
	 * For example, baseColor 200 in mode 2 gives 220, 176, 110. baseColor above 232 pushes red
	 * past 255.
	 */
	private static void setShadeColor(Graphics g, int gradientMode,
			int baseColor, int themeId) {

		int r;
		int gc;
		int b;

		if (gradientMode == 2 || gradientMode == 3) {

			if (themeId == 1) {
				r = (baseColor * 11) / 10;
				gc = (baseColor * 176) / 20 / 10;
				b = (baseColor * 110) / 20 / 10;

			} else {

				r = (baseColor * 11) / 10;
				gc = (baseColor * 176) / 20 / 10;
				b = (baseColor * 110) / 20 / 10;
			}
		} else if (themeId == 0) {
			r = (baseColor * 9) / 10;
			gc = (baseColor * 9) / 10;
			b = (baseColor * 9) / 10;

		} else {
			r = baseColor;
			gc = (baseColor * 95) / 100;
			b = baseColor;
		}
		g.setColor(r, gc, b);
	}

	private static int getRingSize(int ringIndex) {
		if (ringIndex == 0)
			return 27;

		if (ringIndex == 1)
			return 20;

		if (ringIndex == 2)
			return 15;

		if (ringIndex == 3)
			return 11;

		return 7;
	}

	private void drawSelector(Graphics g, int x, int y, int ringIndex) {

		clipBottom(g);

		int dw = 0;

		// The frames sit side by side in backImage, so the source offset is the sum of the earlier
		// widths. For example, ring 2 starts at 27 + 20 = 47.
		for (int k = 0; k < ringIndex; ++k)
			dw += getRingSize(k);

		y--;

		clipBottom(g);
		g.clipRect(
				x - getRingSize(ringIndex) / 2,
				y - getRingSize(ringIndex) / 2,
				getRingSize(ringIndex),
				getRingSize(ringIndex));
		g.drawImage(
				backImage,
				x - dw - getRingSize(ringIndex) / 2,
				y - getRingSize(ringIndex) / 2,
				20);
	}

	private static int getRowHeight(int rowHeightIndex) {
		if (rowHeightIndex == 0)
			return 20;

		return 12;
	}

	private static int getCellHeight(int heightIndex) {

		if (heightIndex == 0)
			return 20;

		if (heightIndex == 1)
			return 18;

		if (heightIndex == 2)
			return 16;

		if (heightIndex == 3)
			return 14;

		if (heightIndex == 4)
			return 11;

		return 9;
	}

	private int sumCellHeights(int count) {
		int total = 0;

		for (int i = 0; i < count; ++i)
			total += getCellHeight(i);

		return total;
	}

	private static int getTileHeight(int tileHeightIndex) {

		if (tileHeightIndex == 0)
			return 14;

		if (tileHeightIndex == 1)
			return 16;

		if (tileHeightIndex == 2)
			return 18;

		if (tileHeightIndex == 3)
			return 20;

		if (tileHeightIndex == 4)
			return 22;

		return 22;
	}

	private static int getTileSpacing(int spacingIndex) {

		if (spacingIndex == 0)
			return 15;

		if (spacingIndex == 1)
			return 17;

		if (spacingIndex == 2)
			return 19;

		if (spacingIndex == 3)
			return 21;

		if (spacingIndex == 4)
			return 23;

		return 23;
	}

	private int sumTileHeights(int count) {
		int total = 0;

		for (int i = 0; i < count; ++i)
			total += getTileHeight(i);

		return total;
	}

	private static int getBarWidth(int widthIndex) {
		if (widthIndex == 0)
			return 14;

		if (widthIndex == 1)
			return 14;

		if (widthIndex == 2)
			return 10;

		if (widthIndex == 3)
			return 8;

		if (widthIndex == 4)
			return 7;

		if (widthIndex == 5)
			return 4;

		return 3;
	}

	private static int getBarHeight(int heightIndex) {
		if (heightIndex == 0)
			return 14;

		if (heightIndex == 1)
			return 14;

		if (heightIndex == 2)
			return 14;

		if (heightIndex == 3)
			return 11;

		if (heightIndex == 4)
			return 8;

		if (heightIndex == 5)
			return 6;

		return 4;
	}

	private static int getBadgeSize(int sizeIndex) {
		if (sizeIndex == 0)
			return 29;

		if (sizeIndex == 1)
			return 7;

		if (sizeIndex == 2)
			return 9;

		return 8;
	}

	private void drawCounter(Graphics g, int x, int y, int ringIndex) {

		int sourceOffset = 0;

		for (int k = 0; k < ringIndex; ++k)
			sourceOffset += getBarWidth(k);

		// The first 88 pixels of cloudImage (cell heights 20+18+16+14+11+9) come before the bar
		// frames. For example, ringIndex 2 starts at 14 + 14 + 88 = 116.
		sourceOffset += sumCellHeights(6);

		final int drawWidth = getBarWidth(ringIndex);
		final int drawHeight = getBarHeight(ringIndex);

		clipBottom(g);
		g.clipRect(x, y, drawWidth, drawHeight);
		g.drawImage(cloudImage, x - sourceOffset, y, 20);
	}

	private static int getIconWidth(int indexValue) {
		if (indexValue == 0)
			return 46;

		if (indexValue == 1)
			return 42;

		if (indexValue == 2)
			return 36;

		if (indexValue == 3)
			return 31;

		if (indexValue == 4)
			return 27;

		if (indexValue == 5)
			return 25;

		return 21;
	}

	private static int getIconHeight(int heightValue) {

		if (heightValue == 0)
			return 32;

		if (heightValue == 1)
			return 28;

		if (heightValue == 2)
			return 26;

		if (heightValue == 3)
			return 23;

		if (heightValue == 4)
			return 20;

		if (heightValue == 5)
			return 18;

		return 17;
	}

	/**
	 * This gives the x offset of frame tileCount in the iconImage strip. For example, frame 2
	 * starts at 46 + 42 = 88.
	 */
	private int sumIconWidths(int tileCount) {
		int total = 0;

		for (int i = 0; i < tileCount; ++i)
			total += getIconWidth(i);

		return total;
	}

	private void drawMarker(Graphics g, int index, int cx, int y, int iw) {

		if (active != 0)
			return;

		int s = 0;
		String txt;

		final int dx = cx + (iw / 2) + 5;
		clipBottom(g);
		int sy = y - (36 - lastY * 182 / 128 / 100);
		// Keep the label inside the right screen edge
		int sx = ((dx + 11) > 176) ? 165 : dx;

		if (index == 0) {
			s = 5;
			txt = (GameMIDlet.getAltString(14));
		} else {
			s = 4;
			txt = (GameMIDlet.getAltString(level + 14));
		}
		setLabelColor(g);
		drawStyledText(g, txt, (sx - g.getFont().stringWidth(txt) / 2), sy - this.lineHeight - 1, s);

		// Downward-pointing triangle below the label
		final int width = 22;
		// Row i is 22 * (11 - i) / 11 wide, shrinking from 22 to 2 pixels.
		for (int i = 0; i < 11; ++i) {
			int w = (width * (11 - i)) / 11;

			g.fillRect(sx - w / 2, sy + i, w, 1);

		}

	}

	private void drawTokenAt(Graphics g, int i) {

		int w, h;
		int sx, sy;

		if (i == 1) {

			w = getIconWidth(blockHealth[i]);
			h = getIconHeight(blockHealth[i]);

			// Only token 1 reads from the lower half of iconImage and gets a label.
			final int th = iconImage.getHeight() >> 1;

			sx = screenX[i] - (w >> 1);
			sy = screenY[i] - h;

			clipBottom(g);
			g.clipRect(sx, sy, w, h);
			g.drawImage(iconImage, sx - sumIconWidths(blockHealth[i]), sy
					- th, 20);

			drawMarker(g, i, sx, sy, w);

		} else {
			w = getIconWidth(blockHealth[i]);
			h = getIconHeight(blockHealth[i]);

			sx = screenX[i] - (w >> 1);
			sy = screenY[i] - h;

			clipBottom(g);
			g.clipRect(sx, sy, w, h);
			g.drawImage(iconImage, sx - sumIconWidths(blockHealth[i]), sy,
					20);
		}

	}

	private int findSegment(int combinedScreenPos) {
		int bestIndex = 9;

		for (int i = 0; i < 100; ++i) {
			// Records are four ints apart, so laneTypes needs at least 397 entries. The result is
			// 9 if no record exceeds the position.
			if (laneTypes[i << 2] > combinedScreenPos) {
				bestIndex = i;
				break;
			}
		}

		return bestIndex;
	}

	// Perspective projection of a world x coordinate at the given depth
	private int projectX(int worldX, int worldY) {
		int maxWorldY = 13312;
		final int denom = 13;
		// The scale factor is 32 + 96 * ((13312 - worldY) / 13312)^2, so it is 128 at worldY 0 and
		// 32 at 13312. At worldY 0, fx = 88 + dx * 384 / 4096, centred on column 88 of the
		// 176-wide screen.
		final int fx = 88 + ((((((worldX - (carPosX[0] >> 4)) * 96) >> 5) *
				(32 + ((((maxWorldY - worldY) / denom * (maxWorldY - worldY) / 128) * 96) >> 6) / denom / 128))
				>> 12));

		return fx;
	}

	private static int scaleToScreen(int worldY, int size) {
		int maxWorldY = 13312;
		final int denom = 13;
		final int scaledSize = (size * 182) >> 9;
		// This uses the same depth factor as projectX. For example, size 1024 at worldY 0 gives
		// 364 * 128 >> 10 = 45.
		final int s3 = scaledSize * (32 + ((((maxWorldY - worldY) / denom * (maxWorldY - worldY) / 128) * 96) >> 6) / denom / 128)
				>> 10;

		return s3;
	}

	/**
	 * Maps depth to a screen row by the square of the distance to 13312. For example, worldY 0
	 * gives depth 106496 and returns top + bottom = 182 (the bottom row), while worldY 13312
	 * returns horizonY.
	 */
	private int computeDepthOffset(int worldY) {
		int disY = 13312;
		final int top = horizonY;
		final int bottom = 182 - top;

		final int depth = (disY - worldY) / 13 * (disY - worldY) / 128;

		return top + ((bottom * depth) >> 6) / 13 / 128;
	}

	// Recursively draws a randomly forking white line, limited by depth and total segment count
	private void drawBranch(Graphics g, int fromX, int fromY, int angle, int depth) {
		int childCount = 0;

		int toX = (fromX + (
				(176 * sinFixed(angle)) >> 8) / 10), toY = (fromY + (
						(182 * cosFixed(angle)) >> 8) / 10);

		++dialogState;

		// Segments are counted in dialogState across the whole tree, so the caller has to reset it
		// before each tree. Forking stops at depth 3, at nine segments, or once the end point
		// drops below horizonY minus the arrow height.
		if (toY <= horizonY - arrowImage.getHeight() && depth <= 3
				&& randomIndex(depth + 1) <= 2 && dialogState < 9) {

			if (randomIndex(depth + 2) != 0 && depth != 0) {
				childCount = 1;
				if (dialogState < 11) {
					drawBranch(g, toX, toY, angle - 10 + randomIndex(20), depth + 1);
					++childCount;
				}
			} else {
				if (dialogState < 11) {
					drawBranch(g, toX, toY, angle + 20 + randomIndex(10), depth + 1);
					++childCount;
				}
				if (dialogState < 11) {
					drawBranch(g, toX, toY, angle - 20 - randomIndex(10), depth + 1);
					++childCount;
				}
			}
		}

		// Thickness by depth is 4, 3, 2, 1, then 0 at depth 4, where no line is drawn. Leaves
		// taper to a point at (toX, toY); segments with children keep their full width at both
		// ends.
		final int thickness = 176 * (5 - depth) / 208;

		g.setClip(0, 0, 176, 182);
		g.setColor(255, 255, 255);

		if (childCount == 0) {
			for (int i = 0; i < thickness; i++) {
				g.drawLine(fromX - thickness / 2 + i, fromY, toX, toY);
			}
		} else {
			for (int i = 0; i < thickness; ++i) {
				g.drawLine(fromX - thickness / 2 + i, fromY, toX - thickness / 2 + i, toY);
			}
		}
	}

	private void drawLabel(Graphics g, int x) {
		String s = (GameMIDlet.getAltString(x));

		int width = g.getFont().stringWidth(s);

		int lastCycle = 6000;

		// Scrolls the text from the right edge to fully off the left edge over the cycle
		final int step = ((width + 176) * (lastCycle - timer)) / lastCycle - width;

		g.setClip(0, 0, 176, 182);
		drawText(g, s, step, 181 - lineHeight, 1);
	}

	private void drawPolyline(Graphics g, boolean drawLeftPart, boolean drawRightPart) {

		// The graph is redrawn only when forced or when cooldown has run out. Drawing sets
		// cooldown back to 1600.
		if (!fullRedraw && cooldown != 0)
			return;

		int markerX1 = (this.graphWidth * (carDist[0] >> 7)) / this.trackLength;
		int markerX2 = (this.graphWidth * (carDist[1] >> 7)) / this.trackLength;

		final int offsetY = baseY, offsetX = (176 - graphWidth) >> 1;

		int leftImageX = handles[0] - 4;

		int rightImageX = markerX1 + 4;

		int hintLeftImageX = handles[1] - 4;

		int hidnRightImageX = markerX2 + 4;

		if (carFinished[0] > 0)
			markerX1 = graphWidth - 1;
		if (carFinished[1] > 0)
			markerX2 = graphWidth - 1;

		// The ranges are clamped to 1..graphWidth-1 so that heights[j - 1] and heights[j] stay
		// inside the array.
		if (leftImageX < 1)
			leftImageX = 1;

		if (rightImageX > graphWidth - 1)
			rightImageX = graphWidth - 1;

		if (hintLeftImageX < 1)
			hintLeftImageX = 1;

		if (hidnRightImageX > graphWidth - 1)
			hidnRightImageX = graphWidth - 1;

		clipTop(g);
		setStatusColor(g);
		// These squares paint over the markers at the previous positions kept in handles. The line
		// between the old and new positions is then redrawn.
		g.fillRect(offsetX + handles[0] - 4, offsetY + heights[handles[0]] - 4, 8, 8);
		g.fillRect(offsetX + handles[1] - 4, offsetY + heights[handles[1]] - 4, 8, 8);

		// An erased square near an end of the graph can cover the end tick, so the tick is drawn
		// again.
		if (fullRedraw || markerX1 <= 5 || markerX2 <= 5 || handles[0] < 5 || handles[1] < 5) {
			g.setColor(255, 255, 255);
			g.drawLine(offsetX, offsetY - 2, offsetX, offsetY + 2);
		}

		int startX, endX;

		if (fullRedraw) {
			startX = 1;
			endX = graphWidth;

			// If both flags are set, startX equals endX and no line is drawn.
			if (drawLeftPart) {
				startX = (graphWidth / 2);
			}
			if (drawRightPart) {
				endX = (graphWidth / 2);
			}

			int j = startX;

			while (j < endX) {
				g.setColor(255, 255, 255);
				g.drawLine(offsetX + j - 1, offsetY + heights[j - 1], offsetX + j, offsetY + heights[j]);
				g.drawLine(offsetX + j - 1, offsetY + heights[j - 1] - 1, offsetX + j, offsetY + heights[j] - 1);

				++j;
			}
		} else {
			int j = leftImageX;
			int jj = hintLeftImageX;

			while (j <= rightImageX) {
				g.setColor(255, 255, 255);
				g.drawLine(offsetX + j - 1, offsetY + heights[j - 1], offsetX + j, offsetY + heights[j]);
				g.drawLine(offsetX + j - 1, offsetY + heights[j - 1] - 1, offsetX + j, offsetY + heights[j] - 1);

				++j;
			}

			while (jj <= hidnRightImageX) {
				g.setColor(255, 255, 255);
				g.drawLine(offsetX + jj - 1, offsetY + heights[jj - 1], offsetX + jj, offsetY + heights[jj]);
				g.drawLine(offsetX + jj - 1, offsetY + heights[jj - 1] - 1, offsetX + jj, offsetY + heights[jj] - 1);
				++jj;
			}

		}

		if (fullRedraw ||
				((markerX1 + 4) + 1 >= graphWidth) ||
				((markerX2 + 4) + 1 >= graphWidth) ||
				((handles[0] + 4) + 1 >= graphWidth) ||
				((handles[1] + 4) + 1 >= graphWidth)) {
			g.setColor(255, 255, 255);
			g.drawLine(offsetX + graphWidth, offsetY + heights[graphWidth - 1] - 2, offsetX + graphWidth, offsetY + heights[graphWidth - 1] + 2);
		}

		leftImageX = offsetX + markerX1 - 4;
		rightImageX = offsetY + heights[markerX1] - 4;
		g.clipRect(leftImageX, rightImageX, 8, 8);
		g.drawImage(markerImage, leftImageX - 38, rightImageX, 20);

		hintLeftImageX = offsetX + markerX2 - 4;
		hidnRightImageX = offsetY + heights[markerX2] - 4;
		// clipRect only narrows the clip, so it has to be reset before the second marker.
		clipTop(g);
		g.clipRect(hintLeftImageX, hidnRightImageX, 8, 8);
		g.drawImage(markerImage, hintLeftImageX - 38 - 8, hidnRightImageX, 20);

		handles[0] = markerX1;
		handles[1] = markerX2;

		cooldown = 1600;
	}

	private int getButtonWidth() {
		if (buttonImage != null) {
			// The image holds three frames side by side. The width is 0 until it is loaded.
			return buttonImage.getWidth() / 3;
		}
		return 0;
	}

	private int getButtonHeight() {
		if (buttonImage != null) {
			return buttonImage.getHeight();
		}
		return 0;
	}

}
