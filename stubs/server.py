#!/usr/bin/env python3
"""Stand-in for the ORIS chat app's PHP server, for tests and local runs.

All state is in memory (seeded at start, lost on exit); stdlib only.
It answers the routes the Android clients call:
  <server>/api/v1/index.php?route=<route>&k=v   (ApiClient, RoomAccessClient, ReportClient)
  <server>/api/v1/friends.php?action=<action>   (FriendshipClient)
  <server>/uploads/<path>                       (stored images, no token needed)

Start: python3 stubs/server.py --port N   (N=0 picks a free port on 127.0.0.1)
Seeded users anna (admin), petr, eva, tomas, jana all have the password "heslo123".
"""

import argparse
import base64
import binascii
import datetime
import hashlib
import hmac
import json
import random
import secrets
import struct
import sys
import threading
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

PASSWORD_ROUNDS = 100_000
SEED_PASSWORD = "heslo123"
TIME_FORMAT = "%Y-%m-%d %H:%M:%S"


class ApiError(Exception):
    """A refused request: answered as {"ok": false, "error": message[, "code": code]}."""

    def __init__(self, status, message, code=""):
        super().__init__(message)
        self.status = status
        self.message = message
        self.code = code


# ---------------------------------------------------------------- small helpers

def timestamp(minutes_ago=0):
    moment = datetime.datetime.now() - datetime.timedelta(minutes=minutes_ago)
    return moment.strftime(TIME_FORMAT)


def to_int(value):
    """Numbers and numeric strings give an int; anything else gives 0."""
    if isinstance(value, bool):
        return int(value)
    if isinstance(value, (int, float)):
        return int(value)
    try:
        return int(str(value).strip())
    except (TypeError, ValueError):
        return 0


def text(value):
    return "" if value is None else str(value).strip()


def is_true(value):
    return value is True or value == 1 or str(value).lower() in ("1", "true")


def hash_password(password, salt):
    return hashlib.pbkdf2_hmac("sha256", password.encode("utf-8"), salt, PASSWORD_ROUNDS)


def solid_png(width, height, rgb):
    """A PNG of one colour, built by hand with zlib and struct."""
    def chunk(kind, data):
        body = kind + data
        return struct.pack(">I", len(data)) + body + struct.pack(">I", zlib.crc32(body) & 0xFFFFFFFF)

    row = b"\x00" + bytes(rgb) * width
    header = struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0)
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", header)
            + chunk(b"IDAT", zlib.compress(row * height)) + chunk(b"IEND", b""))


def media_type(data):
    if data.startswith(b"\x89PNG\r\n\x1a\n"):
        return "image/png"
    if data.startswith(b"\xff\xd8"):
        return "image/jpeg"
    return "application/octet-stream"


def image_size(data):
    """(width, height) from a PNG IHDR or a JPEG SOF header; (0, 0) when unknown."""
    if data.startswith(b"\x89PNG\r\n\x1a\n") and len(data) >= 24 and data[12:16] == b"IHDR":
        return struct.unpack(">II", data[16:24])
    if data.startswith(b"\xff\xd8"):
        i = 2
        while i + 4 <= len(data):
            if data[i] != 0xFF:
                i += 1
                continue
            marker = data[i + 1]
            if marker == 0xFF:  # fill byte
                i += 1
                continue
            if marker in (0x01, 0xD8) or 0xD0 <= marker <= 0xD7:  # markers without a length
                i += 2
                continue
            if marker in (0xD9, 0xDA):  # end of image / start of scan: no SOF seen
                break
            length = struct.unpack(">H", data[i + 2:i + 4])[0]
            if 0xC0 <= marker <= 0xCF and marker not in (0xC4, 0xC8, 0xCC):
                if i + 9 <= len(data):
                    height, width = struct.unpack(">HH", data[i + 5:i + 9])
                    return width, height
                break
            i += 2 + length
    return 0, 0


# ---------------------------------------------------------------- state

class State:
    """Every table of the stand-in, kept as plain dicts and lists."""

    def __init__(self):
        self.lock = threading.RLock()
        self.counters = {}
        self.users = {}            # id -> user dict
        self.tokens = {}           # token -> user id
        self.warnings = []
        self.room_categories = []
        self.rooms = []
        self.favorites = {}        # user id -> set of room ids
        self.room_messages = []
        self.private_messages = []
        self.friendships = set()   # frozenset({a, b})
        self.friend_requests = set()  # (from id, to id), pending
        self.wall_posts = []
        self.reactions = {}        # post id -> {user id: "up" | "down"}
        self.reports = []
        self.albums = []
        self.photos = []
        self.media = {}            # path below uploads/ -> bytes
        self.duels = []
        self.forum_categories = []
        self.forum_boards = []
        self.forum_topics = []
        self.forum_posts = []
        self.seed()

    def next_id(self, table):
        self.counters[table] = self.counters.get(table, 0) + 1
        return self.counters[table]

    # -- lookups

    def user_by_name(self, username):
        for user in self.users.values():
            if user["username"].lower() == username.lower():
                return user
        return None

    def find(self, rows, row_id):
        return next((row for row in rows if row["id"] == row_id), None)

    def relation(self, me, other):
        if frozenset((me, other)) in self.friendships:
            return "friends"
        if (me, other) in self.friend_requests:
            return "sent"
        if (other, me) in self.friend_requests:
            return "received"
        return "none"

    # -- creation

    def add_user(self, username, email, password, role="user", gender="", birth_date="",
                 city="", region="", profile_message="", photo_colour=None):
        salt = secrets.token_bytes(16)
        user = {
            "id": self.next_id("users"), "username": username, "email": email, "role": role,
            "salt": salt, "password_hash": hash_password(password, salt),
            "gender": gender, "birth_date": birth_date, "city": city, "region": region,
            "profile_message": profile_message, "profile_photo": "",
            "last_active": timestamp(), "created_at": timestamp(), "duel_count": 0, "wins": 0,
        }
        if photo_colour:
            path = "avatars/%s.png" % username
            self.media[path] = solid_png(16, 16, photo_colour)
            user["profile_photo"] = path
        self.users[user["id"]] = user
        return user

    def add_room_message(self, room_id, user_id, message, created_at=None):
        row = {"id": self.next_id("room_messages"), "room_id": room_id, "user_id": user_id,
               "message": message, "created_at": created_at or timestamp()}
        self.room_messages.append(row)
        return row["id"]

    def add_wall_post(self, user_id, content, created_at=None):
        created_at = created_at or timestamp()
        row = {"id": self.next_id("wall_posts"), "user_id": user_id, "content": content,
               "created_at": created_at, "updated_at": created_at}
        self.wall_posts.append(row)
        return row["id"]

    def add_forum_topic(self, board_id, user_id, title, content, pinned=False, locked=False,
                        created_at=None):
        created_at = created_at or timestamp()
        topic = {"id": self.next_id("forum_topics"), "board_id": board_id, "user_id": user_id,
                 "title": title, "is_locked": locked, "is_pinned": pinned,
                 "created_at": created_at, "last_post_at": created_at}
        self.forum_topics.append(topic)
        self.add_forum_post(topic, user_id, content, created_at)
        return topic["id"]

    def add_forum_post(self, topic, user_id, content, created_at=None):
        created_at = created_at or timestamp()
        post = {"id": self.next_id("forum_posts"), "topic_id": topic["id"], "user_id": user_id,
                "content": content, "created_at": created_at, "updated_at": created_at}
        self.forum_posts.append(post)
        topic["last_post_at"] = created_at
        return post["id"]

    # -- seed

    def seed(self):
        people = [
            ("anna", "admin", "female", "1990-04-12", "Praha", "Hlavní město Praha",
             "Ahoj, starám se tady o pořádek.", (214, 69, 65)),
            ("petr", "user", "male", "1988-09-03", "Brno", "Jihomoravský kraj",
             "Rád jezdím na kole a vařím.", (52, 120, 220)),
            ("eva", "user", "female", "1995-01-22", "Ostrava", "Moravskoslezský kraj",
             "Miluju jazz a dobrou kávu.", (60, 170, 90)),
            ("tomas", "user", "male", "2000-06-30", "Plzeň", "Plzeňský kraj",
             "Deskovky jsou můj život.", (240, 180, 40)),
            ("jana", "user", "female", "1998-11-15", "Praha", "Hlavní město Praha",
             "Čtu všechno, co mi přijde pod ruku.", (150, 80, 190)),
        ]
        for name, role, gender, birth, city, region, message, colour in people:
            self.add_user(name, name + "@example.cz", SEED_PASSWORD, role, gender, birth,
                          city, region, message, colour)
        anna, petr, eva, tomas, jana = (self.user_by_name(n)["id"] for n in
                                        ("anna", "petr", "eva", "tomas", "jana"))
        self.friendships.add(frozenset((anna, petr)))
        self.warnings.append({"id": self.next_id("warnings"), "user_id": eva, "moderator_id": anna,
                              "message": "Prosíme, dodržujte pravidla slušného chování.",
                              "created_at": timestamp(120), "acknowledged": False})

        self.room_categories = [
            {"id": 1, "name": "Pokec", "description": "Volné povídání o všem možném.", "icon": "💬"},
            {"id": 2, "name": "Hry", "description": "Počítačové, deskové i karetní hry.", "icon": "🎮"},
            {"id": 3, "name": "Hudba", "description": "Kapely, koncerty a playlisty.", "icon": "🎵"},
        ]
        rooms = [
            (1, "Hlavní pokec", "Místo pro všechny, kdo si chtějí popovídat.", "💬", anna),
            (1, "Noční sovy", "Pro ty, kdo v noci nemůžou spát.", "🦉", petr),
            (2, "Deskovky", "Deskové a karetní hry, pravidla a tipy.", "🎲", tomas),
            (2, "Počítačové hry", "PC, konzole i mobilní hry.", "🎮", petr),
            (3, "Rock a metal", "Kytary, koncerty a festivaly.", "🎸", jana),
            (3, "Klasika a jazz", "Pro milovníky klidnější hudby.", "🎷", eva),
        ]
        for category_id, name, description, icon, creator in rooms:
            self.rooms.append({"id": self.next_id("rooms"), "category_id": category_id,
                               "name": name, "description": description, "icon": icon,
                               "room_type": "public", "creator_id": creator})
        self.favorites[anna] = {5}
        self.add_room_message(1, petr, "Ahoj všichni, je tu někdo?", timestamp(30))
        self.add_room_message(1, petr, "Jak se dneska máte?", timestamp(29))

        self.add_wall_post(petr, "Dneska je krásně, jdu na kolo.", timestamp(90))
        self.add_wall_post(jana, "Hledám tip na dobrou knihu na víkend.", timestamp(45))

        self.forum_categories = [
            {"id": 1, "name": "Obecné", "description": "Všeobecné diskuse.", "access_level": "all"},
            {"id": 2, "name": "Zájmy", "description": "Koníčky a volný čas.", "access_level": "all"},
        ]
        self.forum_boards = [
            {"id": 1, "category_id": 1, "name": "Pokec o všem",
             "description": "Cokoli, co jinam nepatří.", "access_level": "all"},
            {"id": 2, "category_id": 1, "name": "Nápady a připomínky",
             "description": "Co na chatu zlepšit.", "access_level": "all"},
            {"id": 3, "category_id": 2, "name": "Hudba a filmy",
             "description": "Co posloucháte a na co se díváte.", "access_level": "all"},
        ]
        topic_id = self.add_forum_topic(1, petr, "Co jste dnes dělali?",
                                        "Já byl na kole kolem Brněnské přehrady.",
                                        created_at=timestamp(200))
        self.add_forum_post(self.find(self.forum_topics, topic_id), jana,
                            "Já jsem celý den četla.", timestamp(150))
        self.add_forum_topic(1, anna, "Pravidla fóra",
                             "Buďte k sobě slušní, nespamujte a neporušujte zákony.",
                             pinned=True, locked=True, created_at=timestamp(600))


db = State()


# ---------------------------------------------------------------- answer shapes

def session_user(user):
    return {key: user[key] for key in ("id", "username", "email", "role")}


def user_summary(user, me):
    summary = {key: user[key] for key in ("id", "username", "gender", "city", "region",
                                          "profile_message", "profile_photo", "last_active")}
    summary["friend_status"] = db.relation(me["id"], user["id"])
    return summary


def request_item(user):
    return {"id": user["id"], "username": user["username"], "profile_photo": user["profile_photo"],
            "photo_status": "approved" if user["profile_photo"] else "",
            "last_active": user["last_active"]}


def friend_item(friend, me):
    unread = sum(1 for m in db.private_messages if m["sender_id"] == friend["id"]
                 and m["recipient_id"] == me["id"] and m["read_at"] is None)
    return {"id": friend["id"], "username": friend["username"], "unread": unread,
            "last_active": friend["last_active"], "profile_photo": friend["profile_photo"]}


def friends_of(me):
    ids = [other for pair in db.friendships if me["id"] in pair for other in pair if other != me["id"]]
    return sorted((db.users[i] for i in ids), key=lambda u: u["username"].lower())


def wall_post(post, me):
    author = db.users[post["user_id"]]
    reactions = db.reactions.get(post["id"], {})
    return dict(post, username=author["username"], profile_photo=author["profile_photo"],
                up_count=sum(1 for r in reactions.values() if r == "up"),
                down_count=sum(1 for r in reactions.values() if r == "down"),
                my_reaction=reactions.get(me["id"], ""))


def newest_first(rows):
    return sorted(rows, key=lambda row: (row["created_at"], row["id"]), reverse=True)


def duel_profile(user):
    return {key: user[key] for key in ("id", "username", "profile_photo")}


def require_user(user_id):
    user = db.users.get(to_int(user_id))
    if user is None:
        raise ApiError(404, "Uživatel nebyl nalezen.")
    return user


# ---------------------------------------------------------------- index.php routes

def auth_login(req):
    identity, password = text(req.body.get("username")), str(req.body.get("password") or "")
    user = db.user_by_name(identity) or next(
        (u for u in db.users.values() if u["email"].lower() == identity.lower()), None)
    if not identity or user is None or not hmac.compare_digest(
            hash_password(password, user["salt"]), user["password_hash"]):
        raise ApiError(401, "Nesprávné jméno nebo heslo.")
    token = secrets.token_hex(32)
    db.tokens[token] = user["id"]
    user["last_active"] = timestamp()
    return {"token": token, "user": session_user(user)}


def auth_logout(req):
    db.tokens.pop(req.token, None)
    return {}


def auth_me(req):
    return {"user": session_user(req.user)}


def auth_register(req):
    body = req.body
    username, email = text(body.get("username")), text(body.get("email"))
    password, confirm = str(body.get("password") or ""), str(body.get("password_confirm") or "")
    if len(username) < 3:
        raise ApiError(422, "Uživatelské jméno musí mít alespoň 3 znaky.")
    at = email.find("@")
    if at < 1 or "." not in email[at + 1:]:
        raise ApiError(422, "Zadejte platnou e-mailovou adresu.")
    if len(password) < 6:
        raise ApiError(422, "Heslo musí mít alespoň 6 znaků.")
    if password != confirm:
        raise ApiError(422, "Hesla se neshodují.")
    gender = text(body.get("gender"))
    if gender not in ("male", "female"):
        raise ApiError(422, "Vyberte pohlaví.")
    try:
        born = datetime.datetime.strptime(text(body.get("birth_date")), "%Y-%m-%d").date()
    except ValueError:
        raise ApiError(422, "Zadejte platné datum narození ve tvaru RRRR-MM-DD.")
    today = datetime.date.today()
    age = today.year - born.year - ((today.month, today.day) < (born.month, born.day))
    if age < 15:
        raise ApiError(422, "Registrace je povolena až od 15 let.")
    if not is_true(body.get("terms_accepted")):
        raise ApiError(422, "Pro registraci je nutné souhlasit s podmínkami.")
    if db.user_by_name(username):
        raise ApiError(409, "Toto uživatelské jméno je už obsazené.", "username_taken")
    if any(u["email"].lower() == email.lower() for u in db.users.values()):
        raise ApiError(409, "Tento e-mail je už zaregistrovaný.", "email_taken")
    db.add_user(username, email, password, "user", gender, born.isoformat())
    return {"message": "Registrace byla dokončena. Nyní se můžete přihlásit.",
            "verification_required": False, "mail_sent": False}


def warnings_list(req):
    rows = [w for w in db.warnings if w["user_id"] == req.user["id"] and not w["acknowledged"]]
    rows.sort(key=lambda w: (w["created_at"], w["id"]))
    return {"warnings": [{"id": w["id"], "message": w["message"],
                          "moderator_name": db.users[w["moderator_id"]]["username"],
                          "created_at": w["created_at"]} for w in rows]}


def warnings_ack(req):
    warning = db.find(db.warnings, to_int(req.body.get("warning_id")))
    if warning is None or warning["user_id"] != req.user["id"]:
        raise ApiError(404, "Varování nebylo nalezeno.")
    warning["acknowledged"] = True
    return {}


def room_categories(req):
    return {"categories": db.room_categories}


def rooms_list(req):
    query = text(req.query.get("q")).lower()
    category_id = to_int(req.query.get("category_id"))
    favorites = db.favorites.get(req.user["id"], set())
    # The favourites view lists the favourite rooms of every category, whatever category_id says.
    favorites_only = to_int(req.query.get("favorites")) == 1
    answer = []
    for room in db.rooms:
        category = db.find(db.room_categories, room["category_id"])
        category_name = category["name"] if category else ""
        if query and not any(query in s.lower() for s in
                             (room["name"], room["description"], category_name)):
            continue
        if category_id > 0 and not favorites_only and room["category_id"] != category_id:
            continue
        if favorites_only and room["id"] not in favorites:
            continue
        answer.append({
            "id": room["id"], "category_id": room["category_id"], "name": room["name"],
            "description": room["description"], "icon": room["icon"],
            "room_type": room["room_type"], "category_name": category_name,
            "creator_name": db.users[room["creator_id"]]["username"],
            "access_mode": "open", "access_status": "open", "can_enter": True,
            "is_owner": False, "pending_requests": 0,
        })
    return {"rooms": answer}


def room_messages(req):
    room_id = to_int(req.query.get("room_id"))
    if db.find(db.rooms, room_id) is None:
        raise ApiError(404, "Místnost nebyla nalezena.")
    rows = [m for m in db.room_messages if m["room_id"] == room_id][-100:]
    return {"messages": [dict(m, username=db.users[m["user_id"]]["username"],
                              role=db.users[m["user_id"]]["role"]) for m in rows]}


def room_message_send(req):
    room_id, message = to_int(req.body.get("room_id")), text(req.body.get("message"))
    if not message:
        raise ApiError(422, "Zpráva nesmí být prázdná.")
    if db.find(db.rooms, room_id) is None:
        raise ApiError(404, "Místnost nebyla nalezena.")
    return {"id": db.add_room_message(room_id, req.user["id"], message)}


def friends_list(req):
    return {"friends": [friend_item(f, req.user) for f in friends_of(req.user)]}


def private_messages(req):
    me, friend = req.user["id"], require_user(req.query.get("friend_id"))["id"]
    now = timestamp()
    conversation = []
    for message in db.private_messages:
        pair = (message["sender_id"], message["recipient_id"])
        if pair not in ((me, friend), (friend, me)):
            continue
        if pair == (friend, me) and message["read_at"] is None:
            message["read_at"] = now
        conversation.append(dict(message))
    return {"messages": conversation}


def private_message_send(req):
    message = text(req.body.get("message"))
    if not message:
        raise ApiError(422, "Zpráva nesmí být prázdná.")
    recipient = require_user(req.body.get("recipient_id"))
    row = {"id": db.next_id("private_messages"), "sender_id": req.user["id"],
           "recipient_id": recipient["id"], "message": message, "read_at": None,
           "created_at": timestamp()}
    db.private_messages.append(row)
    return {"id": row["id"]}


def incoming_messages(req):
    after_id = to_int(req.query.get("after_id"))
    rows = [m for m in db.private_messages if m["recipient_id"] == req.user["id"]
            and m["read_at"] is None and m["id"] > after_id]
    return {"messages": [{"id": m["id"], "sender_id": m["sender_id"],
                          "sender_name": db.users[m["sender_id"]]["username"],
                          "message": m["message"], "created_at": m["created_at"],
                          "profile_photo": db.users[m["sender_id"]]["profile_photo"]}
                         for m in rows]}


def profile_search(req):
    query = text(req.query.get("q")).lower()
    users = [u for u in db.users.values()
             if not query or query in u["username"].lower() or query in u["city"].lower()]
    users.sort(key=lambda u: u["username"].lower())
    return {"users": [user_summary(u, req.user) for u in users]}


def profile_show(req):
    user = require_user(req.query.get("user_id"))
    profile = user_summary(user, req.user)
    profile.update(birth_date=user["birth_date"], created_at=user["created_at"],
                   is_self=user["id"] == req.user["id"],
                   is_friend=profile["friend_status"] == "friends")
    return {"profile": profile}


def profile_wall(req):
    user = require_user(req.query.get("user_id"))
    posts = [p for p in db.wall_posts if p["user_id"] == user["id"]]
    return {"posts": [wall_post(p, req.user) for p in newest_first(posts)]}


def profile_wall_post(req):
    if to_int(req.body.get("user_id")) != req.user["id"]:
        raise ApiError(403, "Psát lze jen na vlastní zeď.")
    return wall_create(req)


def wall_list(req):
    return {"posts": [wall_post(p, req.user) for p in newest_first(db.wall_posts)]}


def wall_create(req):
    content = text(req.body.get("content"))
    if not content:
        raise ApiError(422, "Příspěvek nesmí být prázdný.")
    return {"id": db.add_wall_post(req.user["id"], content)}


def find_wall_post(post_id):
    post = db.find(db.wall_posts, to_int(post_id))
    if post is None:
        raise ApiError(404, "Příspěvek nebyl nalezen.")
    return post


def wall_delete(req):
    post = find_wall_post(req.body.get("post_id"))
    if post["user_id"] != req.user["id"] and req.user["role"] != "admin":
        raise ApiError(403, "Příspěvek může smazat jen autor nebo správce.")
    db.wall_posts.remove(post)
    db.reactions.pop(post["id"], None)
    return {}


def wall_react(req):
    post = find_wall_post(req.body.get("post_id"))
    reaction = text(req.body.get("reaction"))
    if reaction not in ("up", "down"):
        raise ApiError(422, "Neplatná reakce.")
    reactions = db.reactions.setdefault(post["id"], {})
    if reactions.get(req.user["id"]) == reaction:
        del reactions[req.user["id"]]
    else:
        reactions[req.user["id"]] = reaction
    shown = wall_post(post, req.user)
    return {key: shown[key] for key in ("up_count", "down_count", "my_reaction")}


def report_create(req):
    content_type, target_id = text(req.body.get("content_type")), to_int(req.body.get("target_id"))
    if not content_type or target_id <= 0:
        raise ApiError(422, "Chybí typ nebo cíl hlášení.")
    for report in db.reports:
        if (report["user_id"], report["content_type"], report["target_id"]) == \
                (req.user["id"], content_type, target_id):
            return {"already_reported": True}
    db.reports.append({"id": db.next_id("reports"), "user_id": req.user["id"],
                       "content_type": content_type, "target_id": target_id,
                       "reason": text(req.body.get("reason")),
                       "details": text(req.body.get("details")), "created_at": timestamp()})
    return {"already_reported": False}


def gallery_show(req):
    owner_id = to_int(req.query.get("user_id")) or req.user["id"]
    owner = require_user(owner_id)
    album = text(req.query.get("album"))
    photos = [p for p in db.photos if p["owner_id"] == owner["id"]]
    albums = [a for a in db.albums if a["owner_id"] == owner["id"]]
    album_names = {a["id"]: a["name"] for a in albums}
    if album:
        album_id = to_int(album)
        if album_id != 0 and album_id not in album_names:
            raise ApiError(404, "Album nebylo nalezeno.")
        shown = [p for p in photos if p["album_id"] == album_id]
    else:
        shown = photos
    return {
        "owner_id": owner["id"], "owner_name": owner["username"],
        "is_owner": owner["id"] == req.user["id"], "total_photos": len(photos),
        "unfiled_count": sum(1 for p in photos if p["album_id"] == 0), "selected_album": album,
        "albums": [{"id": a["id"], "name": a["name"],
                    "photo_count": sum(1 for p in photos if p["album_id"] == a["id"])}
                   for a in albums],
        "photos": [{key: p[key] for key in ("id", "album_id", "file_name", "caption", "width",
                                            "height", "file_size", "created_at")}
                   | {"album_name": album_names.get(p["album_id"], "")}
                   for p in newest_first(shown)],
    }


def gallery_upload(req):
    album_id = to_int(req.body.get("album_id"))
    if album_id != 0:
        album = db.find(db.albums, album_id)
        if album is None or album["owner_id"] != req.user["id"]:
            raise ApiError(404, "Album nebylo nalezeno.")
    encoded = text(req.body.get("image"))
    if encoded.startswith("data:") and "," in encoded:
        encoded = encoded.split(",", 1)[1]
    try:
        data = base64.b64decode(encoded, validate=True)
    except (binascii.Error, ValueError):
        data = b""
    if not data:
        raise ApiError(422, "Obrázek se nepodařilo načíst.")
    photo_id = db.next_id("photos")
    extension = {"image/png": "png", "image/jpeg": "jpg"}.get(media_type(data), "bin")
    path = "gallery/%d.%s" % (photo_id, extension)
    db.media[path] = data
    width, height = image_size(data)
    db.photos.append({"id": photo_id, "owner_id": req.user["id"], "album_id": album_id,
                      "file_name": path, "original_name": text(req.body.get("file_name")),
                      "caption": text(req.body.get("caption")), "width": width,
                      "height": height, "file_size": len(data), "created_at": timestamp()})
    return {"id": photo_id}


def gallery_album_create(req):
    name = text(req.body.get("name"))
    if not name:
        raise ApiError(422, "Název alba nesmí být prázdný.")
    album = {"id": db.next_id("albums"), "owner_id": req.user["id"], "name": name,
             "created_at": timestamp()}
    db.albums.append(album)
    return {"id": album["id"]}


def duels_list(req):
    me = req.user["id"]
    mine = [d for d in db.duels if d["voter_id"] == me]
    if not any(not d["finished"] for d in mine):
        candidates = [u["id"] for u in db.users.values() if u["id"] != me and u["profile_photo"]]
        if len(candidates) >= 2:
            first, second = random.sample(candidates, 2)
            duel = {"id": db.next_id("duels"), "voter_id": me, "first_id": first,
                    "second_id": second, "finished": False, "winner_id": 0, "comment": "",
                    "created_at": timestamp()}
            db.duels.append(duel)
            mine.append(duel)
    return {"duels": [{"id": d["id"], "finished": d["finished"]} for d in mine]}


def duel_vote(req):
    winner_id = to_int(req.body.get("winner_id"))
    duel = next((d for d in db.duels if d["voter_id"] == req.user["id"] and not d["finished"]
                 and winner_id in (d["first_id"], d["second_id"])), None)
    if duel is None:
        raise ApiError(404, "Souboj nebyl nalezen.")
    duel.update(finished=True, winner_id=winner_id, comment=text(req.body.get("comment")))
    db.users[winner_id]["wins"] += 1
    for user_id in (duel["first_id"], duel["second_id"]):
        db.users[user_id]["duel_count"] += 1
    return {}


def duel_pair(req):
    duel = db.find(db.duels, to_int(req.query.get("duel_id")))
    if duel is None or duel["voter_id"] != req.user["id"]:
        raise ApiError(404, "Souboj nebyl nalezen.")
    return {"first": duel_profile(db.users[duel["first_id"]]),
            "second": duel_profile(db.users[duel["second_id"]])}


def duel_ranking(req):
    users = [u for u in db.users.values() if u["duel_count"] > 0]
    users.sort(key=lambda u: (-u["wins"], -u["wins"] / u["duel_count"], u["username"].lower()))
    return {"ranking": [duel_profile(u) | {"duel_count": u["duel_count"], "wins": u["wins"]}
                        for u in users]}


def forum_index(req):
    return {"categories": db.forum_categories, "boards": db.forum_boards}


def forum_topics(req):
    board_id = to_int(req.query.get("board_id"))
    if db.find(db.forum_boards, board_id) is None:
        raise ApiError(404, "Sekce fóra nebyla nalezena.")
    topics = newest_first_topics(t for t in db.forum_topics if t["board_id"] == board_id)
    return {"topics": [dict(t, username=db.users[t["user_id"]]["username"],
                            post_count=sum(1 for p in db.forum_posts if p["topic_id"] == t["id"]))
                       for t in topics]}


def newest_first_topics(topics):
    topics = sorted(topics, key=lambda t: (t["last_post_at"], t["id"]), reverse=True)
    return sorted(topics, key=lambda t: not t["is_pinned"])  # stable: pinned first


def forum_topic_create(req):
    board_id = to_int(req.body.get("board_id"))
    title, content = text(req.body.get("title")), text(req.body.get("content"))
    if not title or not content:
        raise ApiError(422, "Vyplňte název tématu i text příspěvku.")
    if db.find(db.forum_boards, board_id) is None:
        raise ApiError(404, "Sekce fóra nebyla nalezena.")
    return {"id": db.add_forum_topic(board_id, req.user["id"], title, content)}


def find_topic(topic_id):
    topic = db.find(db.forum_topics, to_int(topic_id))
    if topic is None:
        raise ApiError(404, "Téma nebylo nalezeno.")
    return topic


def forum_posts(req):
    topic = find_topic(req.query.get("topic_id"))
    rows = [p for p in db.forum_posts if p["topic_id"] == topic["id"]]
    return {"posts": [dict(p, username=db.users[p["user_id"]]["username"],
                           role=db.users[p["user_id"]]["role"],
                           profile_photo=db.users[p["user_id"]]["profile_photo"]) for p in rows]}


def forum_reply(req):
    content = text(req.body.get("content"))
    if not content:
        raise ApiError(422, "Příspěvek nesmí být prázdný.")
    topic = find_topic(req.body.get("topic_id"))
    if topic["is_locked"]:
        raise ApiError(403, "Téma je uzamčené.")
    return {"id": db.add_forum_post(topic, req.user["id"], content)}


PUBLIC_ROUTES = {"auth/login", "auth/register"}

ROUTES = {
    ("POST", "auth/login"): auth_login,
    ("POST", "auth/register"): auth_register,
    ("POST", "auth/logout"): auth_logout,
    ("GET", "auth/me"): auth_me,
    ("GET", "warnings"): warnings_list,
    ("POST", "warnings/ack"): warnings_ack,
    ("GET", "rooms/categories"): room_categories,
    ("GET", "rooms"): rooms_list,
    ("GET", "rooms/messages"): room_messages,
    ("POST", "rooms/messages"): room_message_send,
    ("GET", "friends"): friends_list,
    ("GET", "messages"): private_messages,
    ("POST", "messages"): private_message_send,
    ("GET", "messages/incoming"): incoming_messages,
    ("GET", "profiles/search"): profile_search,
    ("GET", "profile"): profile_show,
    ("GET", "profile/wall"): profile_wall,
    ("POST", "profile/wall"): profile_wall_post,
    ("GET", "wall"): wall_list,
    ("POST", "wall"): wall_create,
    ("POST", "wall/delete"): wall_delete,
    ("POST", "wall/react"): wall_react,
    ("POST", "reports"): report_create,
    ("GET", "gallery"): gallery_show,
    ("POST", "gallery/upload"): gallery_upload,
    ("POST", "gallery/albums"): gallery_album_create,
    ("GET", "duels"): duels_list,
    ("POST", "duels/vote"): duel_vote,
    ("GET", "duels/pair"): duel_pair,
    ("GET", "duels/ranking"): duel_ranking,
    ("GET", "forum"): forum_index,
    ("GET", "forum/topics"): forum_topics,
    ("POST", "forum/topics"): forum_topic_create,
    ("GET", "forum/posts"): forum_posts,
    ("POST", "forum/posts"): forum_reply,
}


# ---------------------------------------------------------------- friends.php actions

def friendship_overview(req):
    me = req.user["id"]
    incoming = [db.users[a] for a, b in db.friend_requests if b == me]
    outgoing = [db.users[b] for a, b in db.friend_requests if a == me]
    by_name = lambda u: u["username"].lower()  # noqa: E731
    return {"friends": [friend_item(f, req.user) for f in friends_of(req.user)],
            "incoming": [request_item(u) for u in sorted(incoming, key=by_name)],
            "outgoing": [request_item(u) for u in sorted(outgoing, key=by_name)]}


def friendship_state(req):
    other = require_user(req.query.get("user_id"))
    return {"relation": {"status": db.relation(req.user["id"], other["id"])}}


def friendship_target(req):
    return require_user(req.body.get("user_id", req.query.get("user_id")))["id"]


def friendship_send(req):
    me, other = req.user["id"], friendship_target(req)
    if other == me:
        raise ApiError(422, "Sami sobě žádost o přátelství poslat nelze.")
    relation = db.relation(me, other)
    if relation == "friends":
        raise ApiError(409, "Už jste přátelé.", "already_friends")
    if relation == "sent":
        raise ApiError(409, "Žádost o přátelství už byla odeslána.", "already_pending")
    if relation == "received":
        db.friend_requests.discard((other, me))
        db.friendships.add(frozenset((me, other)))
        return {"status": "friends", "message": "Žádost byla přijata, nyní jste přátelé."}
    db.friend_requests.add((me, other))
    return {"status": "sent", "message": "Žádost o přátelství byla odeslána."}


def friendship_accept(req):
    me, other = req.user["id"], friendship_target(req)
    if (other, me) not in db.friend_requests:
        raise ApiError(404, "Žádost o přátelství nebyla nalezena.")
    db.friend_requests.discard((other, me))
    db.friendships.add(frozenset((me, other)))
    return {"status": "friends", "message": "Žádost o přátelství byla přijata."}


def friendship_reject(req):
    me, other = req.user["id"], friendship_target(req)
    if (other, me) not in db.friend_requests:
        raise ApiError(404, "Žádost o přátelství nebyla nalezena.")
    db.friend_requests.discard((other, me))
    return {"status": "none", "message": "Žádost o přátelství byla odmítnuta."}


def friendship_cancel(req):
    me, other = req.user["id"], friendship_target(req)
    if (me, other) not in db.friend_requests:
        raise ApiError(404, "Žádost o přátelství nebyla nalezena.")
    db.friend_requests.discard((me, other))
    return {"status": "none", "message": "Žádost o přátelství byla zrušena."}


def friendship_remove(req):
    me, other = req.user["id"], friendship_target(req)
    if frozenset((me, other)) not in db.friendships:
        raise ApiError(404, "Nejste přátelé.")
    db.friendships.discard(frozenset((me, other)))
    return {"status": "none", "message": "Přátelství bylo zrušeno."}


FRIEND_ACTIONS = {
    ("GET", "overview"): friendship_overview,
    ("GET", "state"): friendship_state,
    ("POST", "send"): friendship_send,
    ("POST", "accept"): friendship_accept,
    ("POST", "reject"): friendship_reject,
    ("POST", "cancel"): friendship_cancel,
    ("POST", "remove"): friendship_remove,
}


# ---------------------------------------------------------------- HTTP

class Request:
    """What a route function sees: the caller, query parameters and JSON body."""

    def __init__(self, query, body, token=None, user=None):
        self.query, self.body, self.token, self.user = query, body, token, user


class Handler(BaseHTTPRequestHandler):
    server_version = "OrisChatStub/1.0"

    def log_message(self, format, *args):
        pass

    def do_GET(self):
        self.dispatch("GET")

    def do_POST(self):
        self.dispatch("POST")

    def dispatch(self, method):
        url = urlsplit(self.path)
        query = {key: values[0] for key, values in
                 parse_qs(url.query, keep_blank_values=True).items()}
        try:
            if url.path.endswith("/api/v1/index.php"):
                name = text(query.get("route")).strip("/")
                self.send_json(200, self.call(ROUTES, method, name, query, name in PUBLIC_ROUTES))
            elif url.path.endswith("/api/v1/friends.php"):
                name = text(query.get("action"))
                self.send_json(200, self.call(FRIEND_ACTIONS, method, name, query, False))
            elif "/uploads/" in url.path and method == "GET":
                self.send_media(unquote(url.path.split("/uploads/", 1)[1]))
            else:
                raise ApiError(404, "Neznámá adresa.")
        except ApiError as error:
            answer = {"ok": False, "error": error.message}
            if error.code:
                answer["code"] = error.code
            self.send_json(error.status, answer)
        except Exception as error:  # a bug in the stand-in itself
            print("server error: %r" % error, file=sys.stderr, flush=True)
            self.send_json(500, {"ok": False, "error": "Interní chyba serveru."})

    def call(self, table, method, name, query, public):
        function = table.get((method, name))
        if function is None:
            raise ApiError(404, "Neznámá cesta.")
        body = self.read_body() if method == "POST" else {}
        with db.lock:
            request = Request(query, body)
            if not public:
                header = self.headers.get("Authorization", "")
                token = header[7:].strip() if header.lower().startswith("bearer ") else ""
                user = db.users.get(db.tokens.get(token)) if token else None
                if user is None:
                    raise ApiError(401, "Nejste přihlášený.")
                user["last_active"] = timestamp()
                request.token, request.user = token, user
            answer = {"ok": True}
            answer.update(function(request))
            return answer

    def read_body(self):
        length = to_int(self.headers.get("Content-Length"))
        raw = self.rfile.read(length) if length > 0 else b""
        if not raw.strip():
            return {}
        try:
            body = json.loads(raw.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            raise ApiError(400, "Neplatný požadavek.")
        if not isinstance(body, dict):
            raise ApiError(400, "Neplatný požadavek.")
        return body

    def send_json(self, status, answer):
        data = json.dumps(answer, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def send_media(self, path):
        with db.lock:
            data = db.media.get(path)
        if data is None:
            raise ApiError(404, "Soubor nebyl nalezen.")
        self.send_response(200)
        self.send_header("Content-Type", media_type(data))
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080, help="0 picks a free port")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.daemon_threads = True
    print("listening on http://127.0.0.1:%d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        server.server_close()


if __name__ == "__main__":
    main()
