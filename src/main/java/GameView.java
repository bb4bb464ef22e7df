/**
 * Formats numbers as decimal text and shows the menu when hidden while active and not idle.
 */
public class GameView extends BaseMenuCanvas
{

	public String formatNumber(int number)
	{
		return "" + number;
	}

	public void hideNotify()
	{
		boolean showMenu = active && !isIdle();

		super.hideNotify();

		if (showMenu)
			showMenu();
	}

}
