#!/usr/bin/env python3
"""Writes the placeholder resources of wellarel into the folder this script sits in.

Run:  python3 make_res.py   (no arguments, standard library only, same bytes every run)

Formats, offsets and constraints: the readers in GameRenderer.java.
Every image is one flat colour, every string a label naming its slot. Maps are open floor
with a one-tile wall border and one short interior wall; objects are spread over each map
by farthest-point sampling, so the layout follows from the tables below.
"""
import os
import struct
import zlib

OUT = os.path.dirname(os.path.abspath(__file__))

# ---------------------------------------------------------------- tables copied from GameRenderer
ENEMY_OFF = [0, 68, 104, 140, 224, 260, 328, 396, 448, 500, 536, 604, 640, 644, 664, 700, 736, 740,
             776, 812, 816, 820, 856, 908, 960, 1044, 1064, 1068, 1168, 1220, 1272, 1372, 1440, 1444,
             1448, 1468, 1552, 1572, 1592, 1644]
NPC_OFF = [0, 44, 88, 102, 126, 140, 144, 158, 172, 216, 260, 284, 288, 302, 306, 320, 324, 348,
           352, 376, 400, 404, 428, 432, 456, 540, 564, 568, 602, 626, 640, 674, 688, 692, 696, 710,
           724, 728, 742, 756]
REMORA_OFF = [0, 40, 86, 102, 154, 176, 276, 334, 338, 396, 460, 578, 582, 586, 644, 684, 688, 692,
              750, 808, 812, 822, 844, 902, 984, 1018, 1022, 1062, 1150, 1262, 1368, 1474, 1616,
              1620, 1624, 1670, 1770, 1774, 1832, 1962]
SUPPLY_OFF = [0, 4, 14, 24, 34, 44, 48, 52, 62, 66, 76, 80, 84, 88, 98, 102, 112, 116, 126, 130,
              134, 138, 148, 158, 174, 178, 182, 186, 202, 212, 222, 232, 242, 246, 250, 260, 270,
              286, 290, 306]
TRAP_OFF = [0, 2, 84, 86, 98, 130, 132, 134, 136, 168, 180, 182, 204, 206, 208, 250, 282, 284, 286,
            288, 320, 322, 324, 356, 398, 410, 442, 444, 516, 548, 590, 632, 694, 696, 738, 740, 772,
            834, 856, 908]
DOOR_OFF = [0, 20, 56, 92, 128, 148, 168, 204, 240, 276, 312, 332, 352, 420, 440, 460, 496, 564, 584,
            604, 624, 644, 680, 716, 752, 788, 808, 828, 864, 900, 936, 972, 992, 1012, 1064, 1084,
            1136, 1172, 1192, 1212]
LEVEL_OFF = [[0, 1429, 2885, 3472, 5029, 6319], [0, 801, 2105, 2891, 4536, 6231, 7121],
             [0, 757, 2147, 2866, 3586, 4316, 5660, 6305, 7022, 7672],
             [0, 670, 1721, 3094, 4567, 7286, 8621], [0, 662, 4111, 6457, 8341, 10819, 13503],
             [0, 371, 1433, 2041, 3268, 4131, 4731, 5854, 7307]]
FORM_SCENES = [[0, 1, 2, 3, 4], [5, 6, 7, 8, 9, 10], [11, 12, 13, 14, 15, 16, 17, 18, 19],
               [20, 21, 22, 23, 24, 25], [26, 27, 28, 29, 30, 31], [32, 33, 34, 35, 36, 37, 38, 39]]
SET_OF = {s: m for m, row in enumerate(FORM_SCENES) for s in row}
# Enemy.pathPoints: patrol rows of x,y pairs
PATHS = [
    [57, 118, 57, 222], [405, 106, 200, 106], [444, 265, 444, 192], [42, 363, 42, 259],
    [107, 432, 232, 432], [79, 366, 181, 368, 181, 279, 80, 279], [79, 247, 181, 247, 181, 157, 80, 157],
    [657, 113, 431, 113], [319, 149, 175, 149, 175, 89, 314, 89], [117, 190, 117, 70, 201, 70, 201, 190],
    [277, 190, 279, 70, 362, 70, 362, 190], [432, 190, 436, 70, 520, 70, 521, 190],
    [33, 497, 125, 497, 126, 364, 36, 364], [481, 497, 574, 497, 574, 364, 483, 364],
    [302, 339, 302, 105], [60, 267, 269, 267, 269, 88, 66, 88], [1121, 258, 1121, 94],
    [160, 506, 160, 206], [61, 449, 264, 449], [271, 327, 61, 327], [59, 183, 263, 183],
    [97, 118, 97, 312], [163, 118, 166, 312], [152, 103, 152, 258, 27, 259],
    [192, 106, 192, 258, 286, 258, 258, 106], [388, 99, 388, 258, 480, 258, 480, 99],
    [278, 122, 499, 122], [391, 99, 392, 241], [24, 192, 163, 192, 163, 260, 24, 260],
    [153, 101, 154, 264], [162, 209, 453, 209, 453, 296], [522, 101, 248, 101], [100, 174, 523, 174],
    [79, 417, 362, 417], [177, 440, 367, 440, 367, 283, 398, 283, 398, 440, 529, 440],
    [274, 119, 274, 210, 149, 210, 149, 119], [443, 118, 443, 211, 575, 211, 575, 119],
    [64, 384, 64, 199], [111, 164, 400, 164], [419, 243, 418, 341, 555, 341], [870, 286, 1051, 285],
    [56, 263, 56, 382, 176, 382, 176, 224, 315, 224, 315, 220, 102, 220, 102, 263, 55, 263],
    [642, 252, 642, 446, 376, 446, 376, 434, 512, 433, 512, 254, 642, 254], [759, 114, 759, 349],
    [1058, 135, 1299, 135], [1061, 166, 1300, 166], [1083, 157, 1264, 157, 1265, 343, 1086, 342],
    [69, 208, 674, 208, 674, 136, 71, 136], [131, 121, 787, 121], [337, 341, 664, 341],
    [833, 375, 833, 234], [281, 126, 644, 127], [711, 190, 711, 313, 414, 313], [924, 113, 1055, 113],
    [257, 113, 546, 113], [211, 147, 551, 147], [109, 251, 236, 324, 109, 338, 109, 435],
    [424, 472, 838, 473], [62, 685, 113, 685, 113, 573, 161, 573, 161, 685, 214, 685],
    [224, 112, 528, 112], [281, 416, 93, 416], [61, 212, 61, 401], [178, 148, 409, 148],
    [64, 144, 432, 144]]
# Monster.widthTable / heightTable; kinds 2, 5, 8, 10 do not block walking
MON_W = [32, 16, 16, 16, 16, 32, 16, 32, 16, 16, 32, 16, 16]
MON_H = [32, 32, 16, 24, 24, 16, 32, 16, 16, 32, 16, 16, 16]
NON_BLOCKING = (2, 5, 8, 10)

# ---------------------------------------------------------------- design choices
# map rows x cols per scene: 8 + rows*(cols+1) bytes must fit the levelOffsets slot
DIMS = {0: (32, 43), 1: (32, 44), 2: (30, 18), 3: (33, 45), 4: (30, 41),
        5: (18, 43), 6: (30, 42), 7: (24, 31), 8: (34, 47), 9: (35, 47), 10: (18, 48),
        11: (41, 17), 12: (32, 42), 13: (32, 21), 14: (32, 21), 15: (32, 21), 16: (32, 40),
        17: (32, 18), 18: (32, 21), 19: (32, 19),
        20: (22, 29), 21: (27, 37), 22: (31, 43), 23: (33, 43), 24: (45, 59), 25: (31, 41),
        26: (21, 30), 27: (50, 67), 28: (41, 56), 29: (37, 49), 30: (42, 57), 31: (44, 59),
        32: (18, 19), 33: (27, 38), 34: (21, 27), 35: (18, 66), 36: (25, 33), 37: (37, 15),
        38: (18, 60), 39: (30, 47)}
STARTS = {0: (30, 415), 5: (8, 144), 11: (128, 624), 20: (272, 260), 26: (112, 48), 32: (112, 256)}
OPENINGS = {5: [(0, 9)], 35: [(0, 5), (0, 6), (0, 7)]}      # floor cells in the border wall
SPAWNED_DOOR = (0, 80, 16, 128)      # rect of the door to 39 that the code spawns in scene 35
ARRIVAL_39 = (720, 336)              # where that door puts the player in scene 39
# door graph; a scene lists its doors in the order its edges appear here
EDGES = [(0, 1), (1, 2), (2, 3), (3, 4), (5, 6), (6, 7), (7, 8), (8, 9), (9, 10),
         (12, 11), (12, 13), (12, 14), (12, 15), (15, 16), (16, 17), (16, 18), (16, 19),
         (20, 21), (21, 22), (22, 23), (23, 24), (24, 25), (26, 27), (27, 28), (28, 29), (29, 30),
         (30, 31), (32, 33), (33, 34), (33, 35), (35, 36), (36, 37), (35, 38)]
# record counts of scene 39, the last block of every file (its size is free)
COUNTS_39 = {'enemy': 0, 'npc': 2, 'remora': 4, 'supply': 1, 'trap': 1, 'door': 1}
# npcs per scene as (event, type); type 0 zone, 1 hostage, 2 computer light, 3 person to talk to
NPCS = {0: [(0, 3), (1, 1), (2, 2), (3, 0)], 1: [(12, 0), (4, 3), (5, 1), (6, 2)], 2: [(7, 0)],
        3: [(8, 3), (9, 1)], 4: [(10, 2)],
        6: [(15, 0)], 7: [(14, 3)], 8: [(16, 1), (17, 2), (100, 3), (100, 0)],
        9: [(18, 0), (19, 3), (20, 1), (100, 2)], 10: [(21, 0), (100, 3)],
        12: [(24, 3)], 14: [(23, 3)], 16: [(25, 0), (26, 1)], 18: [(27, 2), (100, 3)],
        19: [(28, 0), (100, 1)],
        21: [(30, 1), (31, 0)], 23: [(32, 3), (100, 2)],
        24: [(33, 2), (100, 0), (100, 3), (100, 2), (100, 0), (100, 3), (100, 2), (100, 0)],
        25: [(100, 3), (100, 0)],
        27: [(36, 1), (100, 0), (100, 3)], 28: [(100, 2), (100, 3)], 29: [(100, 0)],
        30: [(100, 3), (100, 2), (100, 0)], 31: [(100, 3)],
        34: [(37, 3)], 35: [(41, 0)], 37: [(38, 1)], 38: [(39, 2)], 39: [(42, 3), (40, 0)]}
FIXED_NPC = {(39, 42): (664, 344)}   # the person of mission 42 stands near ARRIVAL_39
# mission traps (kind, event); the other traps are mines of kinds 0, 2, 6 with event 100
TRAPS = {8: [(4, 13), (4, 13)], 11: [(5, 22)]}
MINES = [0, 2, 6]
# remora placed before the filler kinds: 3 barrel (event 70), 4 computer (event 71)
REMORA = {4: [3], 9: [3], 13: [4], 22: [3], 26: [3], 30: [4], 38: [3]}
FILLER = [0, 1, 2, 5, 6, 7, 8, 9, 10]
CATEGORIES = [-1, 0, 1, 2, 3]        # enemy drop categories, cycled (set 3: see enemy_fields)

# missions: id -> (start event, finish event, condition or None, target, dialog groups
# on start / finish / target not met); the defaults fill the rest (start -1, finish = id)
MISSIONS = {
    0: (-1, 0, None, (5, 0), (0, 1, -1)),        1: (-1, 1, None, (5, 1), (-1, 27, -1)),
    11: (-1, 70, None, (5, 70), (-1, -1, -1)),   12: (0, 12, (1, 0), (5, 12), (2, 3, -1)),
    13: (-1, 13, None, (2, 2), (4, 5, 6)),       14: (-1, 14, None, (5, 14), (-1, 9, -1)),
    15: (-1, 15, None, (5, 15), (-1, 28, -1)),   21: (13, 21, (1, 13), (5, 21), (7, 8, -1)),
    22: (-1, 22, None, (2, 1), (10, 11, -1)),    23: (-1, 23, None, (5, 23), (-1, 14, -1)),
    24: (-1, 24, None, (5, 24), (-1, 29, -1)),   29: (22, 71, (1, 22), (5, 71), (12, 13, -1)),
    30: (-1, 30, None, (1, 1), (15, 16, -1)),    31: (-1, 31, None, (5, 31), (-1, 30, -1)),
    34: (30, 91, (1, 30), (5, 91), (17, 18, -1)),
    35: (-1, 70, None, (5, 70), (19, 20, -1)),   36: (-1, 36, None, (1, 1), (-1, 21, -1)),
    37: (-1, 37, None, (5, 37), (-1, 31, -1)),   41: (-1, 41, None, (5, 41), (23, 24, -1)),
    42: (41, 42, (1, 41), (5, 42), (25, 26, -1))}

# pic_info set -> image index: 0 cursor, 1 player, 2/3 enemies, 4 enemy kind 1 and NPC type 3,
# 5 hostage, 6 effects, 7 unused, 8 overlay, 9 traps, 10 doors, 11 remora, 12 supplies
SET_IMAGE = [0, 1, 2, 2, 3, 4, 5, 5, 6, 7, 9, 8, 10]
IMAGES = [('L0', 240, 320), ('help', 120, 160), ('cursor', 16, 16), ('R0', 16, 16),
          ('R1', 16, 16), ('R2', 16, 16), ('R3', 16, 16), ('R4', 16, 16), ('R5', 16, 16),
          ('R6', 16, 16), ('R7', 202, 68), ('R8', 16, 16), ('R9', 65, 61),
          ('map0', 16, 16), ('map1', 16, 16), ('map2', 16, 16),
          ('P0', 240, 175), ('P1', 240, 175), ('P2', 240, 115),
          ('L1', 240, 160), ('L2', 114, 83), ('L3', 114, 83), ('L4', 240, 96), ('L5', 240, 31),
          ('L6', 30, 31), ('M0', 121, 149), ('M1', 120, 24), ('M2', 77, 16), ('M3', 372, 60),
          ('E0', 176, 224), ('E1', 65, 70), ('E2', 32, 32), ('E3', 22, 17), ('E4', 32, 32),
          ('E5', 240, 224)]


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


def shorts(*v):
    return struct.pack('>%dh' % len(v), *v)


# ---------------------------------------------------------------- images
def chunk(kind, data):
    return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))


def png(w, h, rgb):
    """8-bit indexed PNG with a single palette entry: every pixel is colour rgb."""
    rows = b'\0' * ((w + 1) * h)      # filter byte 0, then w pixels of palette index 0
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 3, 0, 0, 0))
            + chunk(b'PLTE', bytes(rgb)) + chunk(b'IDAT', zlib.compress(rows, 9))
            + chunk(b'IEND', b''))


def masked(p):
    """The .bin form loadImage reads: int length, PNG minus signature, 4 bytes XORed at L/4."""
    n, a = len(p), bytearray(p)
    for i, b in enumerate(struct.pack('>I', n)):
        a[(n >> 2) + i] ^= b
    return struct.pack('>I', n) + bytes(a[8:])


def colour(i):
    return ((i * 97 + 64) % 256, (i * 57 + 128) % 256, (i * 151 + 32) % 256)


# ---------------------------------------------------------------- text, pic_info, missions, midi
def utf_list(strings):
    out = struct.pack('>i', len(strings))
    for s in strings:
        b = s.encode('utf-8')
        out += struct.pack('>H', len(b)) + b
    return out


def other_strings():
    labels = []
    for what in ('name', 'briefing', 'summary', 'objective', 'optional objective'):
        labels += ['Mission %d %s' % (i, what) for i in range(6)]
    return labels + ['Ending', 'Unused 31'] + ['Tip %d' % i for i in range(9)]


def pic_info():
    out = shorts(11) + shorts(4, 0, 0, 16, 16) * 11            # one 16x16 rect per image
    out += shorts(len(SET_IMAGE))
    for img in SET_IMAGE:                                        # 1 frame: one part per set
        out += shorts(1, 4, img, 1, -8, -16)
    out += shorts(len(SET_IMAGE)) + (shorts(48) + shorts(1, 0) * 48) * len(SET_IMAGE)
    return out


def mission_info():
    out = struct.pack('>i', 43)
    for i in range(43):
        start, finish, cond, target, dlg = MISSIONS.get(i, (-1, i, None, (5, i), (-1, -1, -1)))
        desc = (0, start, finish, i if cond else -1, i) + dlg
        out += struct.pack('>i8b', 8, *desc) + struct.pack('>i2b', 2, *target)
        out += struct.pack('>i2b', 2, *(cond or (0, 0)))
    return out


MIDI = bytes.fromhex('4d546864000000060000000100604d54726b000000058300ff2f00')


# ---------------------------------------------------------------- scenes
def count(offsets, s, count_size, rec, name):
    if s == 39:
        return COUNTS_39[name]
    gap = offsets[s + 1] - offsets[s] - count_size
    assert gap % (2 * rec) == 0, (name, s)
    return gap // (2 * rec)


def cheb(a, b):
    return max(abs(a[0] - b[0]), abs(a[1] - b[1]))


def rect_dist(p, r):
    """Max-norm distance from point p to rectangle r = (x0, y0, x1, y1)."""
    return max(r[0] - p[0], 0, p[0] - r[2], r[1] - p[1], 0, p[1] - r[3])


def rect_cells(r, margin=0):
    return [(c, w) for c in range((r[0] - margin) >> 4, ((r[2] + margin - 1) >> 4) + 1)
            for w in range((r[1] - margin) >> 4, ((r[3] + margin - 1) >> 4) + 1)]


def footprint(kind, x, y):
    """Cells MainCanvas.markStaticBlocks covers for a remora (non-blocking kinds too)."""
    w, h = MON_W[kind], MON_H[kind]
    c0, c1 = max(0, x - w // 2 >> 4), x + w // 2 >> 4
    r0, r1 = max(0, y - h >> 4), y >> 4
    return [(c, r) for c in range(c0, max(c1, c0 + 1)) for r in range(r0, r1 + 1)]


def make_doors():
    nbrs = {s: [] for s in range(40)}
    for a, b in EDGES:
        nbrs[a].append(b)
        nbrs[b].append(a)
    doors = {}
    for s in range(39):          # door j sits on the top wall at x = 64 + 96 j, 32x32
        doors[s] = [(d, 64 + 96 * j, 64, 32, 32, 64 + 96 * nbrs[d].index(s), 128, 4)
                    for j, d in enumerate(nbrs[s])]
    doors[39] = [(35, 64, 64, 32, 32, 48, 192, 4)]
    return doors


class Scene:
    def __init__(self, s, doors):
        self.s, self.set = s, SET_OF[s]
        rows, cols = self.rows, self.cols = DIMS[s]
        self.grid = [[2 if r in (0, rows - 1) or c in (0, cols - 1) else 1 for c in range(cols)]
                     for r in range(rows)]
        for r in range(rows // 2 - 2, rows // 2 + 3):      # the interior wall: 5 tiles, vertical
            self.grid[r][cols // 2] = 2
        for c, r in OPENINGS.get(s, []):
            self.grid[r][c] = 1
        self.doors = doors[s]
        points = [(a[5], a[6]) for t in doors for a in doors[t] if a[0] == s]
        points += [STARTS[s]] if s in STARTS else []
        points += [ARRIVAL_39] if s == 39 else []
        self.keys = [(x, y, x, y) for x, y in points]
        self.keys += [(d[1] - d[3] // 2, d[2] - d[4], d[1] + d[3] // 2, d[2]) for d in self.doors]
        self.keys += [SPAWNED_DOOR] if s == 35 else []
        self.reserved = set()
        for k in self.keys:
            self.reserved.update(rect_cells(k, 16))
        special = []                 # points the code spawns or needs, kept free of objects
        if self.set == 0:            # the player reaches monster 11 at (-50,395) from col 1
            self.reserved.update((c, r) for c in (1, 2) for r in range(20, 28))
            special = [(24, 376), (24, 424)]
        if self.set == 2:            # monster 12 at (127,461)
            self.reserved.update((c, r) for c in range(5, 10) for r in range(26, 31))
            special = [(127, 461)]
        self.mind = {}               # farthest-point sampling: distance to the nearest taken point
        for r in range(1, rows - 1):
            for c in range(1, cols - 1):
                if self.grid[r][c] == 1:
                    self.mind[(c, r)] = 10 ** 6
        for x0, y0, x1, y1 in self.keys:
            self.take(((x0 + x1) // 2, (y0 + y1) // 2))
        for p in special:
            self.take(p)
        self.near_remora = set()

    def take(self, p):
        for c in self.mind:
            self.mind[c] = min(self.mind[c], cheb(p, (c[0] * 16 + 8, c[1] * 16 + 8)))

    def free(self, c):           # rows 1-2 stay empty: a sprite standing there would poke off the map
        return c in self.mind and c not in self.reserved and c[1] >= 3

    def pick(self, ok):
        """The free cell farthest from everything taken that ok() accepts (first on ties)."""
        best = None
        for c, d in self.mind.items():
            if self.free(c) and (best is None or d > self.mind[best]) and ok(c[0] * 16 + 8, c[1] * 16 + 8):
                best = c
        assert best, 'no room in scene %d' % self.s
        return best[0] * 16 + 8, best[1] * 16 + 8

    def place_point(self, ok, p=None):
        p = p or self.pick(ok)
        self.reserved.add((p[0] >> 4, p[1] >> 4))
        self.take(p)
        return p

    def key_dist(self, x, y):
        return min(rect_dist((x, y), k) for k in self.keys)

    def path_cells(self, row):
        pts = list(zip(PATHS[row][::2], PATHS[row][1::2]))
        cells = []
        for (x0, y0), (x1, y1) in zip(pts, pts[1:] + pts[:1]):
            n = max(abs(x1 - x0), abs(y1 - y0)) // 4 + 1
            cells += [((x0 + (x1 - x0) * i // n) >> 4, (y0 + (y1 - y0) * i // n) >> 4)
                      for i in range(n + 1)]
        return pts, cells

    def find_path(self):
        """First patrol row, from a per-scene start, that lies on free floor far from entries."""
        for k in range(64):
            row = (self.s * 11 + k) % 64
            pts, cells = self.path_cells(row)
            if all(self.free(c) for c in cells) and all(self.key_dist(*p) >= 176 for p in pts):
                self.reserved.update(cells)
                for p in pts:
                    self.take(p)
                return row, pts[0]
        return -1, None

    def place_remora(self, kind):
        def ok(x, y):
            cells = footprint(kind, x, y)
            if kind == 4:            # the computer is operated from the cell below it
                cells = cells + [(x >> 4, (y >> 4) + 1)]
            return all(self.free(c) and c not in self.near_remora for c in cells)
        x, y = self.pick(ok)
        cells = footprint(kind, x, y)
        self.reserved.update(cells)
        if kind == 4:
            self.reserved.add((x >> 4, (y >> 4) + 1))
        self.near_remora.update((c + i, r + j) for c, r in cells for i in (-1, 0, 1) for j in (-1, 0, 1))
        self.take((x, y))
        return x, y


def build(doors, ctr):
    """All records of every scene, as {scene: {file: [record, ...]}} plus the map grids."""
    scenes, grids = {}, {}
    for s in range(40):
        sc, n = Scene(s, doors), {}
        n['enemy'] = count(ENEMY_OFF, s, 4, 8, 'enemy')
        n['npc'] = count(NPC_OFF, s, 4, 5, 'npc')
        n['remora'] = count(REMORA_OFF, s, 4, 3, 'remora')
        n['supply'] = count(SUPPLY_OFF, s, 4, 3, 'supply')
        n['trap'] = count(TRAP_OFF, s, 2, 5, 'trap')
        assert len(doors[s]) == count(DOOR_OFF, s, 4, 8, 'door'), s
        assert len(NPCS.get(s, [])) == n['npc'], s
        recs = {'door': doors[s], 'enemy': [], 'npc': [], 'trap': [], 'supply': [], 'remora': []}
        far = lambda x, y: sc.key_dist(x, y) >= 176
        near_ok = lambda x, y: sc.key_dist(x, y) >= 48
        for i in range(n['enemy']):
            row, p = sc.find_path() if i == 0 else (-1, None)
            x, y = sc.place_point(far, p)
            g = ctr['enemy']
            ctr['enemy'] += 1
            cat = CATEGORIES[g % 5]
            if sc.set == 3:          # only the second enemy of scene 21 drops category 1 (event 91)
                cat = 1 if (s, i) == (21, 1) else (-1 if cat == 1 else cat)
            # behaviour 1 (wait, then walk) makes an enemy with a patrol row walk it
            recs['enemy'].append((g % 3, cat, x, y, 1 if row != -1 else g % 3, g * 3 % 8, row, 3 + g % 10))
        for event, kind in NPCS.get(s, []):
            x, y = sc.place_point(near_ok, FIXED_NPC.get((s, event)))
            recs['npc'].append((event, kind, x, y, 24))
        special = TRAPS.get(s, [])
        for i in range(n['trap']):
            if i < len(special):
                kind, event = special[i]
            else:
                kind, event = MINES[ctr['trap'] % 3], 100
                ctr['trap'] += 1
            x, y = sc.place_point(near_ok)
            recs['trap'].append((kind, x, y, 24, event))
        for i in range(n['supply']):
            x, y = sc.place_point(near_ok)
            recs['supply'].append((ctr['supply'] % 3, x, y))
            ctr['supply'] += 1
        kinds = REMORA.get(s, [])
        for i in range(n['remora']):
            if i < len(kinds):
                kind = kinds[i]
            else:
                kind = FILLER[ctr['remora'] % len(FILLER)]
                ctr['remora'] += 1
            recs['remora'].append((kind,) + sc.place_remora(kind))
        scenes[s], grids[s] = recs, sc.grid
    return scenes, grids


def map_form(grid):
    out = bytes([3, 0, 0, 0, len(grid)])          # header: codes 1 and 2 draw tile frame 0
    for row in grid:
        out += bytes([len(row)] + row)
    return out + bytes([0, 1, 1])                  # no tileExtras; passable list {1}


def object_file(scenes, name, offsets, rec, count_fmt='>i'):
    out = b''
    for s in range(40):
        data = [v for r in scenes[s][name] for v in r]
        assert all(len(r) == rec for r in scenes[s][name])
        block = struct.pack(count_fmt, len(data)) + shorts(*data)
        assert len(out) == offsets[s] and (s == 39 or len(block) == offsets[s + 1] - offsets[s])
        out += block
    return out


def main():
    for i, (name, w, h) in enumerate(IMAGES):
        write(name + '.bin', masked(png(w, h, colour(i))))
    write('dialog_str', utf_list(['Dialog %d' % i for i in range(52)]))
    write('other_str', utf_list(other_strings()))
    write('pic_info', pic_info())
    write('mission_info', mission_info())
    write('rts.mid', MIDI)
    scenes, grids = build(make_doors(), {'enemy': 0, 'trap': 0, 'supply': 0, 'remora': 0})
    for m, row in enumerate(FORM_SCENES):
        out = b''
        for j, s in enumerate(row):
            form = map_form(grids[s])
            slot = LEVEL_OFF[m][j + 1] - LEVEL_OFF[m][j]
            assert len(form) <= slot, (s, len(form), slot)
            out += form + bytes(slot - len(form))
        write('map%d' % m, out)
    write('enemy', object_file(scenes, 'enemy', ENEMY_OFF, 8))
    write('npc', object_file(scenes, 'npc', NPC_OFF, 5))
    write('remora', object_file(scenes, 'remora', REMORA_OFF, 3))
    write('supply', object_file(scenes, 'supply', SUPPLY_OFF, 3))
    write('trap', object_file(scenes, 'trap', TRAP_OFF, 5, '>h'))
    write('door', object_file(scenes, 'door', DOOR_OFF, 8))
    for s in range(40):
        r = scenes[s]
        print('scene %2d %2dx%-2d' % ((s,) + DIMS[s]), ' '.join(
            '%s %d' % (k, len(r[k])) for k in ('enemy', 'npc', 'trap', 'supply', 'remora', 'door')))


if __name__ == '__main__':
    main()
