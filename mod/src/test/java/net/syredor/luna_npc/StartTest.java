package net.syredor.luna_npc;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** S1 and C1: the mod loads through its entrypoints and answers /lunanpc info. */
class StartTest {
    @Test
    void infoShowsTheVersionsFromTheLoader() {
        TestGame game = TestGame.start();
        game.command("/lunanpc info");
        List<String> chat = game.chat();
        assertTrue(String.join("\n", chat).contains("Current Version: 0.2.0"), chat.toString());
        assertTrue(String.join("\n", chat).contains("Status: OK"), chat.toString());
        game.stop();
    }
}
