/*
 * Checks the guessing game as alice: listing games and matches, loading them, registering once per
 * game, and staking money on a match's choices.
 */
package net.vallanex.libSMTH;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Before;
import org.junit.Test;

public class GuessTest extends BoardTestCase {
    @Before
    public void signInAsAlice() {
        signIn("alice");
    }

    @Test
    public void listsGamesAndMatches() {
        assertEquals(List.of("Spring cup", "Autumn league"), values(net.net_ListGuess(), "name"));
        assertEquals(List.of("1", "1", "2"), values(net.net_ListMatch(), "guessid"));
    }

    @Test
    public void loadsAGameAndAMatch() throws Exception {
        assertEquals(500, net.net_LoadGuess(2).getInt("money"));
        assertEquals("Bears", net.net_LoadMatch(1, 2).getJSONArray("choices").getString(0));
    }

    @Test
    public void registersOnce() {
        assertEquals(0, net.net_RegGuess(1, "Alice Doe", "555-0100"));
        // A second registration for the same game is refused with 1 and adds no player.
        assertEquals(1, net.net_RegGuess(1, "Alice Doe", "555-0100"));
    }

    @Test
    public void votesStakeMoneyAndRankPlayers() throws Exception {
        net.net_RegGuess(1, "Alice Doe", "555-0100");
        // Registering gives alice game 1's money, 1000, so staking 300 on choice 0 leaves 700.
        assertEquals(700, net.net_VoteMatch(1, 1, 0, 300));
        signIn("bob");
        net.net_RegGuess(1, "Bob Roe", "555-0101");
        assertEquals(900, net.net_VoteMatch(1, 1, 2, 100));
        assertEquals("[300,0,100]", net.net_LoadMatch(1, 1).getJSONArray("stakes").toString());
        // Players rank by money left: bob's 900 comes before alice's 700.
        assertEquals(List.of("bob", "alice"), values(net.net_ListGuessTop(1), "user_id"));
    }

    @Test
    public void voteBeyondOnesMoneyIsRefused() {
        net.net_RegGuess(2, "Alice Doe", "555-0100");
        // Game 2 gives 500, so a stake of 501 would leave less than nothing.
        assertEquals(-4, net.net_VoteMatch(2, 1, 1, 501));
        assertEquals(-10, net.net_error);
    }
}
