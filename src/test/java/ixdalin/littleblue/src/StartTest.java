/*
 * Restarts the MIDlet twice and checks the start sequence: the splash, state 11, then the menu,
 * state 13, with the stored client image, state 12, shown between them only when the Client record
 * store holds one; a 4 by 3 image is stored so its height identifies it.
 */
package ixdalin.littleblue.src;

import static ixdalin.littleblue.src.Phone.await;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsSplashThenClientImageWhenStoredThenMenu() {
		Phone.deleteStore("Client");
		GameView view = Phone.restart();
		await("the splash", () -> view.getState() == 11);
		await("the menu, no client image being stored", () -> view.getState() != 11);
		assertEquals(13, view.getState());

		SaveData.saveClient("ANN", "ann@example.org", "NOTES", Image.createImage(4, 3));
		GameView next = Phone.restart();
		await("the splash", () -> next.getState() == 11);
		await("the client image", () -> next.getState() == 12);
		assertEquals(3, SaveData.getClientImage().getHeight());
		await("the menu", () -> next.getState() == 13);
		Phone.deleteStore("Client");
	}
}
