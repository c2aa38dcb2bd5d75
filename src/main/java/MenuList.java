/*
 * Shows an implicit menu and passes the chosen item's position to the weather canvas's handleMenu
 * method as an index.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public final class MenuList extends List implements CommandListener 
{
	private WeatherCanvas handler;
        private Command selectCommand
                = new Command("Выбрать", Command.OK, 0);

	public MenuList(WeatherCanvas handler)
	{
		super("Меню", List.IMPLICIT);
		this.handler = handler;
                
		// Append order fixes the indices handleMenu receives, from 0 for the first item to 5 for
		// the last.
		append("Обновить", null);
		append("Список городов", null);
                append("Настройки", null);
		append("О программе", null);
                append("Выход", null);
		append("Закрыть", null);
                
		setCommandListener(this);
                // In an implicit list, picking an item fires this command, so commandAction can
                // recognise a selection.
                setSelectCommand(selectCommand);
	}
        
	public final void commandAction(Command c, Displayable d)
	{
                if (c == selectCommand) {
                    
                    handler.handleMenu(getSelectedIndex());
                    
                }
	}
}
