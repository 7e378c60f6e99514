#!/usr/bin/env python3
"""Writes game 1's placeholder resources into src/main/resources/b (the game reads everything under
/b): lang.txt, text__<code>.txt and portal__<code>.txt for each language, object.bin and object.pak,
and the images the game loads, as plain coloured rectangles. The font (/b/font.png, /b/font.bin)
comes from make_launcher_resources.py. No MIDI tracks: a missing /b/N.mid only makes that sound fail
to load, which Transition.loadTrack reports as false. Run from the project root."""
import os, struct, zlib

OUT = "src/main/resources/b"
LANGS = [("en", "English"), ("de", "Deutsch")]

# TextTable.loadTable copies each section to a fixed start slot; (name, first slot, line count).
SECTIONS = [("menu", 0, 18), ("about", 18, 2), ("events", 20, 5), ("intro", 25, 4), ("end", 29, 1),
            ("help", 30, 1), ("game", 31, 21), ("lost", 52, 9), ("streets", 61, 16), ("rank", 77, 6),
            ("briefing", 83, 52), ("msg", 135, 3), ("tutorial", 138, 55), ("story", 193, 95),
            ("promo", 288, 27), ("credits", 315, 45), ("menutext", 360, 13), ("imgtext", 373, 3),
            ("softkey", 376, 12)]

# Fixed texts by slot. '|' always starts a new line where the text is wrapped; text 0 (pause
# labels) and 35 (hints, centred on x 44, so under 88 px each) are read line by line, text 5 is
# split at its '|', and line 3 of text 18 (wrapped at 98 px, so lines 1 and 2 must fit) is
# replaced by the version.
FIXED = {
    "en": {
        0: "Resume|Controls|Sound|Speed|Quit",
        1: "Leave the game?",
        2: "More games",
        3: "Traffic game",
        4: "Endless mode is locked.",
        5: "year|month",
        6: "Cars",
        7: "Off",
        8: "On",
        9: "A parade closes a road today.",
        10: "Snow: all cars drive slower.",
        11: "An ambulance needs a free way.",
        12: "Quit this game?",
        13: "Switch the signals.",
        14: "Endless mode: keep the city moving as long as you can.",
        15: "Level",
        16: "Career",
        17: "Endless",
        18: "Traffic game|City traffic.|Version|Thanks for playing!",
        19: "About",
        20: "Ticket",
        21: "Signal timing",
        22: "Helicopter",
        23: "Let the ambulance pass first.",
        24: "Slow cars hold up the queue.",
        25: "Welcome to the city traffic office.",
        26: "The streets are full and the drivers are in a hurry.",
        27: "Switch the signals and keep every car moving.",
        28: "Good luck on your first day!",
        29: "The city runs smoothly. Well done!",
        30: "Switch the four signals with the arrow keys.|Keep the cars moving and avoid crashes.|"
            "Select a car with 5 to stop it.|The right soft key pauses the game.",
        31: "Player",
        32: "Months",
        33: "Lesson",
        34: "Paused",
        35: "Watch the queues|Green means go|Mind the buses|Trucks are slow|Avoid crashes|"
            "Keep it moving|Use all signals|Be quick",
        36: "Bonus",
        37: "Signals",
        38: "Radio",
        39: "Tow truck",
        40: "points for every 10 cars",
        41: "bonus points for an exact hit",
        42: "tow truck level",
        43: "Take this upgrade?",
        44: "Turn the sound on?",
        45: "Upgrade done! On to the next level.",
        46: "The academy is open for you.",
        47: "Stop the signal",
        48: "at the right moment.",
        49: "Press the keys shown.",
        50: "Write a ticket for",
        51: "Press the arrows in order.",
        52: "speeding",
        53: "a red light",
        54: "bad parking",
        55: "no lights",
        56: "Too many crashes.",
        57: "The city is jammed.",
        58: "Time is up.",
        59: "Try again?",
        60: "Game over",
        77: "Trainee",
        78: "Junior",
        79: "Officer",
        80: "Senior",
        81: "Chief",
        82: "Master",
        135: "Start a new career? The saved one is lost.",
        136: "Finish the career to open endless mode.",
        137: "Save and leave?",
        351: "The end",
        352: "Thanks for playing",
        353: "See you again",
        360: "New game",
        361: "Continue",
        362: "High scores",
        363: "Options",
        364: "Extras",
        365: "About",
        366: "Exit",
        367: "Career",
        368: "Endless",
        369: "Tutorial",
        370: "Guide",
        371: "Controls",
        372: "Language",
        373: "Academy",
        374: "Results",
        375: "Level|done",
        376: "OK",
        377: "Back",
        378: "Skip",
        379: "Next",
        380: "Change",
        381: "Pause",
        382: "Menu",
        383: "Retry",
        384: "Open",
        385: "Close",
        386: "Yes",
        387: "No",
    },
    "de": {
        0: "Weiter|Steuerung|Ton|Tempo|Ende",
        1: "Spiel verlassen?",
        2: "Mehr Spiele",
        3: "Verkehrsspiel",
        4: "Endlos-Modus ist gesperrt.",
        5: "Jahr|Monat",
        6: "Autos",
        7: "Aus",
        8: "An",
        9: "Ein Umzug sperrt heute eine Straße.",
        10: "Schnee: alle Autos fahren langsamer.",
        11: "Ein Krankenwagen braucht freie Fahrt.",
        12: "Spiel beenden?",
        13: "Schalte die Ampeln.",
        14: "Endlos-Modus: halte die Stadt so lange wie möglich in Fahrt.",
        15: "Stufe",
        16: "Laufbahn",
        17: "Endlos",
        18: "Verkehrsspiel|Stadtverkehr.|Version|Danke fürs Spielen!",
        19: "Info",
        20: "Strafzettel",
        21: "Ampeltakt",
        22: "Hubschrauber",
        23: "Lass den Krankenwagen zuerst durch.",
        24: "Langsame Autos halten die Schlange auf.",
        25: "Willkommen im Verkehrsamt der Stadt.",
        26: "Die Straßen sind voll und alle haben es eilig.",
        27: "Schalte die Ampeln und halte jedes Auto in Fahrt.",
        28: "Viel Glück an deinem ersten Tag!",
        29: "Die Stadt läuft rund. Gut gemacht!",
        30: "Schalte die vier Ampeln mit den Pfeiltasten.|Halte die Autos in Fahrt und vermeide Unfälle.|"
            "Mit 5 hältst du ein Auto an.|Die rechte Softtaste hält das Spiel an.",
        31: "Spieler",
        32: "Monate",
        33: "Lektion",
        34: "Pause",
        35: "Achte auf Staus|Grün: losfahren|Achte auf Busse|Laster: langsam|Vermeide Unfälle|"
            "Bleib in Fahrt|Nutze alle Ampeln|Sei schnell",
        36: "Bonus",
        37: "Ampeln",
        38: "Funk",
        39: "Abschleppwagen",
        40: "Punkte je 10 Autos",
        41: "Bonuspunkte je Volltreffer",
        42: "Abschleppstufe",
        43: "Diese Verbesserung nehmen?",
        44: "Ton einschalten?",
        45: "Verbessert! Weiter zur nächsten Stufe.",
        46: "Die Akademie steht dir offen.",
        47: "Halte die Ampel",
        48: "im richtigen Moment an.",
        49: "Drücke die gezeigten Tasten.",
        50: "Schreibe einen Zettel für",
        51: "Drücke die Pfeile der Reihe nach.",
        52: "zu schnelles Fahren",
        53: "eine rote Ampel",
        54: "falsches Parken",
        55: "fehlendes Licht",
        56: "Zu viele Unfälle.",
        57: "Die Stadt steht im Stau.",
        58: "Die Zeit ist um.",
        59: "Noch einmal?",
        60: "Spiel vorbei",
        77: "Anfänger",
        78: "Helfer",
        79: "Beamter",
        80: "Meister",
        81: "Leiter",
        82: "Chef",
        135: "Neue Laufbahn beginnen? Die alte geht verloren.",
        136: "Beende die Laufbahn, um den Endlos-Modus zu öffnen.",
        137: "Speichern und gehen?",
        351: "Ende",
        352: "Danke fürs Spielen",
        353: "Bis bald",
        360: "Neues Spiel",
        361: "Weiter",
        362: "Bestenliste",
        363: "Optionen",
        364: "Extras",
        365: "Info",
        366: "Beenden",
        367: "Laufbahn",
        368: "Endlos",
        369: "Übung",
        370: "Anleitung",
        371: "Steuerung",
        372: "Sprache",
        373: "Akademie",
        374: "Ergebnis",
        375: "Stufe|geschafft",
        376: "OK",
        377: "Zurück",
        378: "Weiter",
        379: "Nächste",
        380: "Ändern",
        381: "Pause",
        382: "Menü",
        383: "Nochmal",
        384: "Öffnen",
        385: "Schließen",
        386: "Ja",
        387: "Nein",
    },
}

STREETS = {"en": ["North", "South", "East", "West", "Main", "Park", "Lake", "Hill", "River", "Bridge",
                  "Market", "School", "Station", "Harbour", "Garden", "Castle"],
           "de": ["Nord", "Süd", "Ost", "West", "Haupt", "Park", "See", "Berg", "Fluss", "Brücken",
                  "Markt", "Schul", "Bahnhof", "Hafen", "Garten", "Burg"]}

# Numbered filler for the long runs of story, briefing, tutorial, promo and credit lines.
FILL = {"en": {"briefing": "Task %d: keep the cars moving and avoid crashes.",
               "tutorial": "Step %d: switch a signal with the arrow keys.",
               "story": "Day %d: the city needs your help again.",
               "promo": "Goal %d: let the marked cars pass.",
               "credits": "Team member %d"},
        "de": {"briefing": "Aufgabe %d: halte die Autos in Fahrt und vermeide Unfälle.",
               "tutorial": "Schritt %d: schalte eine Ampel mit den Pfeiltasten.",
               "story": "Tag %d: die Stadt braucht wieder deine Hilfe.",
               "promo": "Ziel %d: lass die markierten Autos durch.",
               "credits": "Teammitglied %d"}}


def text_lines(code):
    slots = dict(FIXED[code])
    for i, name in enumerate(STREETS[code]):
        slots[61 + i] = name + (" Street" if code == "en" else "straße")
    lines = []
    for name, start, count in SECTIONS:
        section = []
        for i in range(count):
            slot = start + i
            if slot not in slots:
                slots[slot] = FILL[code][name] % (i + 1)
            section.append(slots[slot])
        lines.append("[%s]" % name)
        lines += section
    return lines


def crlf(lines):
    return "".join(line + "\r\n" for line in lines).encode("utf-8")


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data) & 0xffffffff)


def png_rgb(w, h, color, parts=()):
    border = tuple(c // 2 for c in color)
    rows = b""
    for y in range(h):
        rows += b"\0" + b"".join(bytes(part_color(parts, x, y) or (border if x in (0, w - 1) or y in (0, h - 1)
                                                                   else color)) for x in range(w))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", w, h, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def part_color(parts, x, y):
    """The colour of the last (x, y, w, h, colour) part holding the pixel, or None."""
    found = None
    for px, py, pw, ph, c in parts:
        if px <= x < px + pw and py <= y < py + ph:
            found = c
    return found


# Images by name: (width, height, colour). Sizes follow what the drawing code computes from them:
# title_back is the full-screen menu backdrop (centred at the top), title__<code> is drawn 30 px in
# from its left edge, storybg_N is centred above the bottom 40 px and sets the academy's bottom
# edge, car.png holds the cars: 16 strips (GameBase.barOffsets, 176 px) in one 13 px row per car
# kind 1-5, which also hold the errand frames. c_tile holds three 16 px road tiles, c_mapnumber four
# 5x7 digits and levelupstar the 15x14, 7x7, 5x5 and 3x3 sparks. signal.png is the play sheet: the
# signal posts (15x25 and 13x23) with their red and green lamps (9x9 at x 29), the full and empty
# halves of the 4x16 meters at x 41, the 3x21 gauge fill at x 5 and, for passed cars by grade 2-0,
# the 11x15 and 15x11 bodies at y 25 and 52, the 11x11 badge at (30, 40) and the 8x5 marks at y 63.
# crashimg holds the 18x18, 30x9 and 26x25 crash frames and the 11x10 and 6x6 smoke at x 18;
# character the 23x20 faces of the player (left column) and the rival, four moods each; c_box the 21x21 grid of 7x7 frame tiles;
# menuhelp the 18x9 key caps with their 3x5 symbols and 5x6 arrows below and beside them;
# menuoption the option icons (55 px) above their highlighted copies 10 px lower; where the two 8x12
# frames of the selection arrow; ambulance the 10x15 and 15x10 frames and turtle the 11x13 and
# 13x11 frames of the special cars, two per direction. speed holds the colour game's three 17x11
# meter arrows, star the heli game's 11x11 count icons above its two 17x14 hit frames, snow the four
# 9x9 direction arrows; talkbox the 42x16 hint box, medal the two 11x15 tally slots and their 3x7
# fills at x 22, mission_icon the goal icons (110x15 strip) and bonus the 9x7, 7x7 and 6x6 icons.
IMAGES = {
    "lm_logo1": (96, 48, (255, 200, 0)), "logo": (120, 60, (250, 230, 120)),
    "c_menuobject": (20, 20, (230, 120, 80)), "title_back": (176, 208, (90, 150, 230)),
    "c_menubox": (24, 20, (250, 250, 250)), "c_box": (21, 21, (200, 220, 240)),
    "star": (34, 26, (255, 230, 0)), "turtle": (52, 24, (60, 160, 60)),
    "ambulance": (40, 35, (240, 240, 240)), "menuhelp": (96, 64, (170, 110, 200)),
    "snow": (36, 9, (230, 240, 255)), "speed": (17, 33, (230, 80, 80)), "where": (16, 12, (120, 200, 190)),
    "menuoption": (64, 20, (150, 150, 220)), "bonus": (41, 8, (255, 210, 90)),
    "crashimg": (30, 52, (200, 60, 40)), "endless": (64, 32, (100, 180, 100)),
    "signal": (45, 68, (60, 60, 60)), "player": (32, 48, (80, 120, 200)), "captain": (32, 48, (40, 60, 140)),
    "mission_icon": (110, 15, (220, 160, 60)), "bgcity": (176, 128, (120, 140, 170)),
    "car": (176, 65, (40, 40, 40)), "character": (46, 80, (230, 190, 150)),
    "talkbox": (42, 16, (250, 250, 250)), "minicity": (120, 60, (140, 170, 200)),
    "levelupstar": (22, 21, (255, 240, 120)), "medal": (28, 15, (220, 180, 50)),
    "academy": (176, 120, (150, 120, 90)), "bonggu": (40, 40, (180, 140, 100)),
    "ending": (120, 48, (250, 200, 60)), "c_tile": (48, 16, (90, 160, 70)),
    "c_mapnumber": (20, 7, (250, 250, 250)),
}
# Parts drawn over an image in their own colours, where the code picks a part by what it shows.
BAR_OFFSETS = [0, 9, 18, 31, 44, 55, 66, 77, 88, 97, 106, 115, 124, 137, 150, 163, 176]
CAR_COLOURS = [(200, 80, 80), (80, 120, 220), (230, 200, 60), (120, 200, 120), (230, 230, 230)]
PARTS = {
    "car": [(BAR_OFFSETS[i] + 1, row * 13 + 1, BAR_OFFSETS[i + 1] - BAR_OFFSETS[i] - 2, 11, CAR_COLOURS[row])
            for row in range(5) for i in range(16)],
    "signal": [(29, 3, 9, 9, (230, 30, 30)), (29, 13, 9, 9, (30, 220, 60)), (41, 0, 4, 16, (250, 160, 30)),
               (41, 16, 4, 16, (20, 20, 20)), (5, 26, 3, 21, (250, 160, 30)),
               (8, 43, 5, 7, (255, 255, 0)), (18, 43, 5, 7, (255, 255, 0)), (30, 40, 11, 11, (250, 250, 250))]
              + [p for g, c in enumerate([(220, 40, 40), (240, 200, 40), (40, 200, 80)])
                 for p in ((30 - g * 11, 25, 11, 15, c), (30 - g * 15, 52, 15, 11, c), (28 - g * 8, 63, 8, 5, c))],
    "menuhelp": [(0, 10, 24, 5, (40, 20, 60)), (28, 0, 10, 12, (40, 20, 60))],
    "menuoption": [(0, 10, 64, 10, (250, 250, 120))],
}
for n in (2, 3, 4, 5, 6, 8, 9, 10):
    IMAGES["storybg_%d" % n] = (176, 120, (60 + 15 * n, 90, 140))
for code, _ in LANGS:
    IMAGES["title__" + code] = (116, 56, (250, 200, 60))


def write(name, data):
    path = os.path.join(OUT, name)
    os.makedirs(os.path.dirname(path), exist_ok=True)
    with open(path, "wb") as f:
        f.write(data)


# [lang] rows end at the first empty row; an empty msg__<code> value keeps the full game (no demo);
# the first [urls] row enables the portal item.
write("lang.txt", crlf(["[lang]"] + ["%s,%s" % l for l in LANGS] + ["[demo]"]
                       + ["msg__%s=" % c for c, _ in LANGS] + ["[urls]", "portal=http://localhost/more-games"]))
PORTAL = {"en": "Find more games on the portal. Select to open it now.",
          "de": "Mehr Spiele findest du im Portal. Wähle es, um es jetzt zu öffnen."}
for code, _ in LANGS:
    write("text__%s.txt" % code, crlf(text_lines(code)))
    write("portal__%s.txt" % code, crlf(["[portal]", PORTAL[code]]))
# object.bin: byte frame count, a short entry count per frame, then (image, x, y) shorts per entry.
# Frame 19 is the highest the game draws (tutorial map 20), so 20 frames, all empty.
write("object.bin", struct.pack(">b", 20) + struct.pack(">20h", *([0] * 20)))
# object.pak: int image count, then per image an int length and the encoded image; none here.
write("object.pak", struct.pack(">i", 0))
for name, (w, h, color) in IMAGES.items():
    write(name + ".png", png_rgb(w, h, color, PARTS.get(name, ())))
