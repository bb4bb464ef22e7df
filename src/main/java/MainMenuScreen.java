/*
 * Title screen canvas that shows an optional splash image, then the title artwork, and handles the
 * menu commands. onTick advances a millisecond counter that drives the splash timing and opens the
 * menu automatically at about five seconds. paintContent draws only after onTick or start has set
 * needsRedraw. Commands pass a new-game or continue choice to the midlet and mark the screen
 * finished, open a Form for help, best times or about text that returns to previousDisplay on
 * Back, or toggle music and save the setting.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends BaseMenuCanvas {

	public ScoreBoard hallOfFame;

	private boolean needsRedraw = true;
	private Image titleImage;
	private Form infoForm;
	private GameView view;
	private boolean bannerShown = false;
	private String helpText;
	private boolean firstTick = true;
	private boolean finished;
	/**
	 * Screen to restore when Back is pressed on infoForm.
	 */
	private Displayable previousDisplay;
	/**
	 * 1 for new game, 2 for continue, 0 for none.
	 */
	private int pendingAction;
	/**
	 * Milliseconds counted by onTick. It is reset when the splash ends and on Back or
	 * restartTimer, and stop() parks it at 100000 so the five-second menu trigger cannot fire.
	 */
	private int elapsedMs = 0;
	private Image splashImage;
	private int tickCount;
	private int frameTick;

	public final void setHelpText(String text) {
		this.helpText = text;
	}

	public final void setView(GameView view) {
		this.view = view;
	}

	private void applyPendingAction() {
		// Only 1 requests a new game, so continue passes false.
		midlet.setNewGame(pendingAction == 1);
		finished = true;
		pendingAction = 0;
	}

	public final void onBack() {
		elapsedMs = 0;
	}

	public final synchronized void commandAction(Command c,
			Displayable sourceDisplayable) {

		super.commandAction(c, sourceDisplayable);

		if (c == cmdExit) {
			midlet.requestExit();
		} else if (sourceDisplayable == infoForm && c == cmdBack) {
			Display display = Display.getDisplay(midlet);
			// Returning to this screen restarts the automatic menu timer.
			if (previousDisplay == this)
				elapsedMs = 0;
			display.setCurrent(previousDisplay);
			previousDisplay = null;
			infoForm = null;
		} else if (c == cmdNewGame) {
			pendingAction = 1;
			applyPendingAction();
		} else if (c == cmdContinue) {
			pendingAction = 2;
			applyPendingAction();
		} else if (c == cmdHelp) {
			infoForm = new Form("");
			infoForm.addCommand(cmdBack);
			infoForm.setCommandListener(this);
			infoForm.setTitle(GameMIDlet.getString(1));
			infoForm.append(helpText);

			Display display = Display.getDisplay(midlet);

			previousDisplay = display.getCurrent();
			display.setCurrent(infoForm);
		} else if (c == cmdBestTimes) {
			showBestTimes(Display.getDisplay(midlet).getCurrent());
		} else if (c == cmdAbout) {
			infoForm = new Form("");
			infoForm.addCommand(cmdBack);
			infoForm.setCommandListener(this);
			infoForm.setTitle(GameMIDlet.getString(11));
			infoForm.append("烈火战车 2\nv1.7.04\n\n发行商:\n示例发行商\n\n"
					+ "开发商:\n示例开发商\n\n客服电话:\n000-00000000\n\n"
					+ "客服邮箱:\nsupport@publisher.example\n\n"
					+ "更多精彩请访问:\nhttp://www.publisher.example\n\n非常感谢您的使用!\n");

			Display display = Display.getDisplay(midlet);
			previousDisplay = display.getCurrent();
			display.setCurrent(infoForm);
		} else if (c == cmdSoundOn || c == cmdSoundOff) {
			// Toggles between 0 and 1. Requires setView to have been called, because
			// view.syncCommands follows.
			settings[1] = (byte) ((settings[1] + 1) % 2);
			syncCommands();
			view.syncCommands();
			MusicPlayer.setMusicEnabled(settings[1] == 1);
			saveSettings();
		}
	}

	private void showBestTimes(Displayable callingForm) {
		infoForm = new Form("");
		infoForm.addCommand(cmdBack);
		infoForm.setCommandListener(this);
		infoForm.setTitle(GameMIDlet.getString(2));
		String text = "";
		if (hallOfFame != null) {
			// Each row's title comes from string 20 + j. rowText starts from the accumulated text,
			// so after each row text holds every row so far.
			for (int j = 0; j < hallOfFame.getRowCount(); j++) {
				text += GameMIDlet.getString(20 + j);
				String rowText = text + "\n";
				for (int k = 0; k < hallOfFame.getColumnCount(); k++) {
					rowText += "" + (k + 1) + ". ";
					// Needs view to be set for number formatting.
					rowText += view.formatNumber(hallOfFame.getKey(j, k));
					rowText += "\n";
				}
				text = rowText + "\n";
			}
		}
		infoForm.append(text);
		previousDisplay = callingForm;
		Display display = Display.getDisplay(midlet);
		display.setCurrent(infoForm);
	}

	public final void initMenu(Object midlet) {
		super.initMenu(midlet);
		try {
			splashImage = Image.createImage("/splash.png");
		} catch (Exception e) {
			splashImage = null;
		}
	}

	public final void start() {
		try {
			titleImage = Image.createImage("/title.png");
		} catch (Exception e) {
		}

		pendingAction = 0;
		finished = false;
		needsRedraw = true;
		super.start();
	}

	public final void restartTimer() {
		elapsedMs = 0;
	}

	public final void onTick(int delta) {
		try {
			frameTick += delta;
			// tickCount advances once for every accumulated span of more than 20 ms.
			if (frameTick > 20) {
				frameTick = 0;
				tickCount++;
			}
			elapsedMs += delta;
			// While a splash exists, the method returns early, with no menu or music until 4000 ms
			// have passed. The splash is then dropped and the counter restarts.
			if (splashImage != null) {
				needsRedraw = true;
				if (elapsedMs >= 4000) {
					splashImage = null;
					elapsedMs = 0;
				} else
					return;
			}

			// Fires on a tick where elapsedMs is at most 5000 and less than one delta below it.
			// For example, with elapsedMs 4980 and delta 30, 4980 + 30 = 5010 meets the first test
			// and 4980 meets the second.
			if (elapsedMs + delta >= 5000 && elapsedMs <= 5000)
				showMenu();

			// Title music starts on the first tick after the splash.
			if (firstTick) {
				firstTick = false;
				MusicPlayer.playTitle();
			}
			needsRedraw = true;
		} catch (Exception e) {
		}
	}

	public final void paintContent(Graphics g) {
		if (needsRedraw) {
			// Colour displays get a black background and monochrome displays a white one.
			if (Display.getDisplay(midlet).isColor())
				g.setColor(0, 0, 0);
			else
				g.setColor(255, 255, 255);

			g.fillRect(0, 0, getWidth(), getHeight());
		}

		if (needsRedraw) {
			needsRedraw = false;
			if (titleImage != null) {
				// Centre the 176x182 artwork on the screen
				int originX = (getWidth() - 176) / 2;
				int originY = (getHeight() - 182) / 2;
				if (splashImage != null) {
					// The splash timeline is blank until 1000 ms, image until 3000 ms, then blank
					// again until onTick drops the splash at 4000 ms. Nothing is drawn beyond the
					// background if titleImage failed to load.
					if (elapsedMs >= 3000) {
						if (Display.getDisplay(midlet)
								.isColor())
							g.setColor(0, 0, 0);
						else
							g.setColor(255, 255, 255);
						g.fillRect(0, 0,
								getWidth(),
								getHeight());
					} else {
						if (elapsedMs >= 1000) {
							int splashOffsetX = (176 - splashImage
									.getWidth()) / 2;
							int splashOffsetY = (182 - splashImage
									.getHeight()) / 2;
							// Anchor 20 is Graphics.TOP | LEFT (16 | 4), so the coordinates are
							// the image's top-left corner.
							g.drawImage(
									splashImage, originX
											+ splashOffsetX, originY + splashOffsetY, 20);
						}
					}
				} else {
					int titleOffsetX = (176 - titleImage
							.getWidth()) / 2;
					int titleOffsetY = (182 - titleImage
							.getHeight()) / 2;
					g.drawImage(titleImage,
							originX + titleOffsetX, originY + titleOffsetY, 20);
				}
			}
		}
	}

	public final void onKeyReleased(int keyCode, int gameAction) {
		// Any key release opens the menu.
		showMenu();
	}

	public final void stop() {

		super.stop();
		MusicPlayer.stopMusic();
		// Pushes the counter past the 5000 ms trigger so the menu does not open by itself while
		// stopped.
		elapsedMs = 100000;
		titleImage = null;
		splashImage = null;
	}

	public final boolean isFinished() {
		return finished;
	}
}
