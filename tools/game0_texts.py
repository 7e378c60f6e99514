# -*- coding: utf-8 -*-
"""Texts of game 0 for make_game0_resources.py, one entry per language code the launcher hands
over. Tables as GameScreen.loadTexts reads them: texts (47), script (script messages), retry
(two texts after a stalled run), labels (15), success (two texts after a won stage). Only the
characters the font holds: letters, digits, . , : ! ? ' - ( ) / + = * # < > " and umlauts."""

TEXTS = {
    "en": {
        "sign": "LOADING",
        "pages": [
            ["A puzzle of walkers and arrows.", "Placeholder art and texts."],
            ["Place arrows on the board so that the walker reaches the goal.",
             "Walkers and crates start walking up when the run starts.",
             "A crate can push a walker along.", "Blue arrows belong to the stage."],
            ["Keys:", "2 4 6 8 or the arrow keys: move the cursor.",
             "5: take an arrow, then a direction places it. 5 on a placed arrow takes it back.",
             "Right soft key: start or stop the run.", "0: hint. Left soft key: menu."],
        ],
        "texts": [
            "Menu", "Quit", "Play", "Settings", "Play", "Leave this stage for the stage list?",
            "Back", "Help", "About", "Bonus stages", "Loading", "Paused", "Language", "Exit",
            "Back", "Sound", "Level", "Continue", "Menu", "Score", "Locked", "On", "Off", "Yes",
            "No", "Version", "Stage list", "Main menu", "Stage", "Done", "Next", "Get ready!",
            "Speed", "Codes", "Hint", "Turn the sound on?", "Sound",
            "Leave this stage for the main menu?", "Main menu", "Stage list", "Codes", "Codes",
            "More games", "Open the web page? The game closes.", "Restart",
            "Do you really want to exit?", "Please wait",
        ],
        "script": ["", "The goal is over here. Guide the walker to it.",
                   "Move the cursor with 2 4 6 8. Press 5 to take an arrow and a direction to "
                   "place it. The right soft key starts the run.", "Good luck!"],
        "retry": ["Not this time. Try again!", "Almost. Place the arrows again."],
        "labels": [
            "", "One extra stage for the best.", "Thirteen stages in a row.",
            "The first stages: learn the rules.", "Use a hint?", "Show a hint arrow?",
            "Need some help?", "1357", "2468", "3579", "4680", "No hints left.", "Codes:",
            "Middle stages", "First stages",
        ],
        "success": ["Well done!", "Great, stage complete!"],
    },
    "de": {
        "sign": "LADEN",
        "pages": [
            ["Ein Rätsel mit Läufern und Pfeilen.", "Platzhalter für Bilder und Texte."],
            ["Lege Pfeile so, dass der Läufer das Ziel erreicht.",
             "Läufer und Kisten gehen beim Start nach oben los.",
             "Eine Kiste kann einen Läufer schieben.", "Blaue Pfeile gehören zur Stufe."],
            ["Tasten:", "2 4 6 8 oder Pfeiltasten: Cursor bewegen.",
             "5: Pfeil nehmen, dann legt eine Richtung ihn ab. 5 auf einem Pfeil nimmt ihn zurück.",
             "Rechte Softtaste: Lauf starten oder anhalten.", "0: Tipp. Linke Softtaste: Menü."],
        ],
        "texts": [
            "Menü", "Beenden", "Spielen", "Einstellungen", "Spielen",
            "Stufe verlassen und zur Stufenliste?", "Zurück", "Hilfe", "Über", "Bonusstufen",
            "Laden", "Pause", "Sprache", "Beenden", "Zurück", "Ton", "Stufe", "Weiter", "Menü",
            "Punkte", "Gesperrt", "An", "Aus", "Ja", "Nein", "Version", "Stufenliste",
            "Hauptmenü", "Stufe", "Fertig", "Weiter", "Los geht's!", "Tempo", "Codes", "Tipp",
            "Ton einschalten?", "Ton", "Stufe verlassen und zum Hauptmenü?", "Hauptmenü",
            "Stufenliste", "Codes", "Codes", "Mehr Spiele",
            "Webseite öffnen? Das Spiel wird beendet.", "Neu starten",
            "Möchtest du das Spiel wirklich beenden?", "Bitte warten",
        ],
        "script": ["", "Hier ist das Ziel. Führe den Läufer dorthin.",
                   "Bewege den Cursor mit 2 4 6 8. Mit 5 nimmst du einen Pfeil, eine Richtung "
                   "legt ihn ab. Die rechte Softtaste startet den Lauf.", "Viel Glück!"],
        "retry": ["Diesmal nicht. Noch einmal!", "Fast. Lege die Pfeile neu."],
        "labels": [
            "", "Eine Extrastufe für die Besten.", "Dreizehn Stufen nacheinander.",
            "Die ersten Stufen: lerne die Regeln.", "Tipp nutzen?", "Einen Tipp-Pfeil zeigen?",
            "Brauchst du Hilfe?", "1357", "2468", "3579", "4680",
            "Keine Tipps mehr.", "Codes:", "Mittlere Stufen", "Erste Stufen",
        ],
        "success": ["Gut gemacht!", "Super, Stufe geschafft!"],
    },
}
