public class GameView extends BaseMenuCanvas
{

	public String formatNumber(int i1)
	{
		return "" + i1;
	}

	public void hideNotify()
	{
		int showMenu = (active && !isIdle()) ? -1 : 0;

		super.hideNotify();

		if (showMenu != 0)
			showMenu();
	}

}
