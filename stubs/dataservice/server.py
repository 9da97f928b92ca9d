#!/usr/bin/env python3
"""Stand-in for the company's data service (a SOAP 1.1 web service, operation Select2(query)).

The real service can't be had here; this small server of our own answers the app on a loopback port.
It keeps its data in an SQLite store of its own, seeded from seed.json on first start, and does real
work for each procedure the app sends: reads come from the store, and what the app saves is what later
reads return.

Request: the query text, lines of `exec dba.Name args` (several per call; '...' strings, numbers,
null and ~~~base64~~~ literals) or `insert into dba.dlvImages|dba.tagImages (...) values (...)`.
Reply: Select2Response with property 0 the error text ("" when fine), property 1 an XML string of
<Table col0=".." .../> rows, property 2 the column names joined by %. The last statement that returns
rows gives the reply.

Procedures:
  reads   GetRoutePoints d,rk  GetRoutePointsGoods d,rk  Settings d,rk  KmLoad d,rk  GetCauses
          GetAlterGoods  GetRoadTypes  GetPhotoVid  GetOrderCallbackReasons  GetRepCode
          GetReport d,rk,code  GetOsm  GetApkVersion version (the build beside it: GET /apk/<file>)
  saves   SaveTerminalResponses d,rk,client,key,time,resp  SaveBegin d,rk,client,key
          SaveGoods d,rk,client,key,grp,code,got,altGrp,altCode  KmSave d,rk,client,key,grp,code,~~~dm~~~
          SavePoints d,rk,client,key,factTime,cause,time,authCode,claimDate,claimTimes
          BeginKlientService|GoKlientService d,rk,client,key,time,now  insert into dba.dlvImages
          SaveGps device,lat,lon,time,gpsFix,hdop,batt  SaveLog device,time,text  OsmConfirm id
          OrderCallBack d,rk,client,key,reason  SaveRoad d,rk,algorithm,sum,code,value
Also serves GET /apk/<file> from files/ (the app update download).

Run: python3 stubs/dataservice/server.py --port 8085 --store target/dataservice.db
The app's url setting is then http://127.0.0.1:8085/dataService.asmx
"""
import argparse
import base64
import html
import json
import os
import re
import sqlite3
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from xml.etree import ElementTree
from xml.sax.saxutils import quoteattr, escape

HERE = os.path.dirname(os.path.abspath(__file__))
NS = "http://www.soap-service.example/"
ENV = "http://schemas.xmlsoap.org/soap/envelope/"

SCHEMA = """
create table points(date, rk, ord, client, key, time, address, info, info2, status, fact_time, cause,
    color, coords, auth_code, inn, claim_date, claim_times, qr, email, vending, saved_at);
create table goods(date, rk, ord, client, key, grp, code, name, claimed, sum, got, alt_grp, alt_code,
    price, gtin, gtin_pack, pack);
create table km(date, rk, client, key, grp, code, dm);
create table settings(k primary key, v);
create table causes(code, name);
create table alter_goods(grp, code, name, grp_repl);
create table road_types(code, param, value);
create table photo_vid(code, name, type);
create table callback_reasons(code, name);
create table rep_codes(name, code);
create table osm(id, message, confirmed default 0, fetched default 0);
create table terminal_responses(date, rk, client, key, time, resp);
create table arrivals(date, rk, client, key, kind, time, sent);
create table images(date, rk, client, key, barcode, vid, time, image);
create table gps(device, lat, lon, time, fix, hdop, batt);
create table log(device, time, text);
create table callbacks(date, rk, client, key, reason);
create table road(date, rk, algorithm, sum, code, value);
create table meta(k primary key, v);
"""

TOKEN = re.compile(r"[ \t\r]*(?:('(?:[^']|'')*')|~~~([\s\S]*?)~~~|(\n)|([,()])|([^\s,()']+))")


class ServiceError(Exception):
    pass


def tokenize(text):
    pos, statements, current = 0, [], []
    while pos < len(text):
        m = TOKEN.match(text, pos)
        if not m or m.end() == pos:
            if text[pos:].strip():
                raise ServiceError("syntax error near: " + text[pos:pos + 30])
            break
        pos = m.end()
        s, b64, nl, punct, word = m.groups()
        if nl is not None:
            if current:
                statements.append(current)
            current = []
        elif s is not None:
            current.append(("str", s[1:-1].replace("''", "'")))
        elif b64 is not None:
            current.append(("bin", base64.b64decode("".join(b64.split()))))
        elif punct is not None:
            current.append(("punct", punct))
        else:
            current.append(("word", word))
    if current:
        statements.append(current)
    return statements


def value(tok):
    kind, v = tok
    if kind == "word" and v.lower() == "null":
        return None
    if kind == "bin":
        return v
    return v


def text_of(v):
    return v.decode("utf-8") if isinstance(v, bytes) else v


def num(v):
    if v is None or v == "":
        return None
    f = float(v)
    return int(f) if f.is_integer() else f


class Store:
    def __init__(self, path, seed_path):
        fresh = not os.path.exists(path)
        self.db = sqlite3.connect(path, check_same_thread=False)
        self.lock = threading.Lock()
        if fresh:
            self.db.executescript(SCHEMA)
            self.seed(json.load(open(seed_path, encoding="utf-8")))
            self.db.commit()

    def seed(self, data):
        d, rk = data["date"], data["route_key"]
        ex = self.db.execute
        for p in data["points"]:
            ex("insert into points(date, rk, ord, client, key, time, address, info, info2, status, color, coords,"
               " inn, qr, email, vending) values (?,?,?,?,?,?,?,?,?,0,0,?,?,?,?,?)",
               (d, rk, p["ord"], p["client"], p["key"], p["time"], p["address"], p["info"], p["info2"],
                p["coords"], p["inn"], p["qr"], p["email"], p["vending"]))
        for g in data["goods"]:
            ex("insert into goods(date, rk, ord, client, key, grp, code, name, claimed, sum, got, price, gtin,"
               " gtin_pack, pack) values (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)",
               (d, rk, g["ord"], g["client"], g["key"], g["grp"], g["code"], g["name"], g["claimed"], g["sum"],
                g.get("got", 0), g["price"], g["gtin"], g["gtin_pack"], g["pack"]))
        for k in data["datamatrix"]:
            ex("insert into km values (?,?,?,?,?,?,?)", (d, rk, k["client"], k["key"], k["grp"], k["code"], k["dm"]))
        ex("insert into meta values ('date', ?)", (d,))
        ex("insert into meta values ('route_key', ?)", (rk,))
        ex("insert into meta values ('apk', ?)", (json.dumps(data["apk"]),))
        for table, rows in (("settings", data["settings"]), ("causes", data["causes"]),
                            ("alter_goods", data["alter_goods"]), ("road_types", data["road_types"]),
                            ("photo_vid", data["photo_vid"]), ("callback_reasons", data["callback_reasons"]),
                            ("rep_codes", data["rep_codes"])):
            for r in rows:
                ex("insert into %s values (%s)" % (table, ",".join("?" * len(r))), r)
        for i, m in data["osm"]:
            ex("insert into osm(id, message) values (?, ?)", (i, m))

    def rows(self, sql, args=()):
        cur = self.db.execute(sql, args)
        return [d[0] for d in cur.description], cur.fetchall()

    def route(self, d, rk):
        n = self.db.execute("select count(*) from points where date=? and rk=?", (d, num(rk))).fetchone()[0]
        if not n:
            raise ServiceError("Маршрут %s на %s не найден" % (rk, d))
        return d, num(rk)

    # --- reads ---
    def GetRoutePoints(self, d, rk):
        return self.rows("select ord Порядок, client Клиент, key Ключ, time Время, address Адрес, info Информация,"
                         " info2 Информация2, status Статус, fact_time ВремяФактДоставки, cause пнКод, color Цвет,"
                         " coords Координаты, auth_code КодАвториз, inn ИНН, claim_date ДатаЗаказа,"
                         " claim_times ВремяЗаказа, qr QR, email EMail, vending Вендинг"
                         " from points where date=? and rk=? order by ord", self.route(d, rk))

    def GetRoutePointsGoods(self, d, rk):
        return self.rows("select ord Порядок, client Клиент, key Ключ, grp Группа, code Код, name Наименование,"
                         " claimed Заявлено, sum Сумма, got Получено, alt_grp ЗаменаГруппа, alt_code ЗаменаКод,"
                         " price Цена, gtin GTIN, gtin_pack GTINpack, pack pack"
                         " from goods where date=? and rk=? order by client, key, ord", self.route(d, rk))

    def Settings(self, d, rk):
        self.route(d, rk)
        return self.rows("select k Ключ, v Значение from settings")

    def KmLoad(self, d, rk):
        return self.rows("select client Клиент, key Ключ, grp Группа, code Код, dm DataMatrixCode from km"
                         " where date=? and rk=?", self.route(d, rk))

    def GetCauses(self):
        return self.rows("select code пнКод, name Наименование from causes order by code")

    def GetAlterGoods(self):
        return self.rows("select grp Группа, code Код, name Наименование, grp_repl ГрупЗамена from alter_goods")

    def GetRoadTypes(self):
        return self.rows("select code Код, param Параметр, value Значение from road_types order by code")

    def GetPhotoVid(self):
        return self.rows("select code Код, name ВидФото, type ИдФотоТип from photo_vid order by code")

    def GetOrderCallbackReasons(self):
        return self.rows("select code пнЗвонка, name Наименование from callback_reasons order by code")

    def GetRepCode(self):
        return self.rows("select name Наименование, code Код from rep_codes order by code")

    def GetReport(self, d, rk, code):
        d, rk = self.route(d, rk)
        names = dict(self.db.execute("select code, name from rep_codes").fetchall())
        if num(code) not in names:
            raise ServiceError("Неизвестный отчет %s" % code)
        if num(code) == 1:
            head = ["Точка", "Адрес", "Доставлено", "Причина", "Получено, руб."]
            body = self.db.execute(
                "select p.client || '/' || p.key, p.address, coalesce(p.fact_time, ''), coalesce(c.name, ''),"
                " (select coalesce(sum(g.got * g.price), 0) from goods g where g.date=p.date and g.rk=p.rk"
                "  and g.client=p.client and g.key=p.key and g.grp != 'яПРОЧИЕ')"
                " from points p left join causes c on c.code = p.cause where p.date=? and p.rk=? order by p.ord",
                (d, rk)).fetchall()
        else:
            head = ["Товар", "Заявлено", "Получено"]
            body = self.db.execute("select name, sum(claimed), sum(got) from goods where date=? and rk=?"
                                   " and grp != 'яПРОЧИЕ' group by grp, code, name order by name", (d, rk)).fetchall()
        cells = lambda tag, r: "<tr>" + "".join("<%s>%s</%s>" % (tag, html.escape(str(v)), tag) for v in r) + "</tr>"
        page = ("<html><head><meta charset=\"utf-8\"></head><body><h3>%s, маршрут %s на %s</h3><table border=\"1\" style=\"border-color:#808080\">%s%s"
                "</table></body></html>" % (html.escape(names[num(code)]), rk, d, cells("th", head),
                                             "".join(cells("td", r) for r in body)))
        return ["html"], [(page,)]

    def GetOsm(self):
        res = self.rows("select id Id, message Message from osm where fetched = 0")
        self.db.execute("update osm set fetched = 1")
        return res

    def GetApkVersion(self, version):
        apk = json.loads(self.db.execute("select v from meta where k='apk'").fetchone()[0])
        return ["Версия"], [(apk["version"],)]

    # --- saves ---
    def SaveTerminalResponses(self, d, rk, client, key, time, resp):
        self.db.execute("insert into terminal_responses values (?,?,?,?,?,?)", (d, num(rk), num(client), num(key), time, resp))

    def SaveBegin(self, d, rk, client, key):
        args = (d, num(rk), num(client), num(key))
        self.db.execute("update goods set got = 0 where date=? and rk=? and client=? and key=?", args)
        self.db.execute("delete from km where date=? and rk=? and client=? and key=?", args)

    def SaveGoods(self, d, rk, client, key, grp, code, got, alt_grp, alt_code):
        args = (d, num(rk), num(client), num(key), grp.strip(), num(code))
        where = " where date=? and rk=? and client=? and key=? and trim(grp)=? and code=?"
        if self.db.execute("select count(*) from goods" + where, args).fetchone()[0]:
            self.db.execute("update goods set got=?" + where, (num(got),) + args)
        else:
            known = self.db.execute("select name from alter_goods where trim(grp)=? and code=?", args[4:]).fetchone()
            order = self.db.execute("select coalesce(max(ord), 0) + 1 from goods where date=? and rk=? and client=? and key=?",
                                    args[:4]).fetchone()[0]
            self.db.execute("insert into goods(date, rk, ord, client, key, grp, code, name, claimed, sum, got, alt_grp,"
                            " alt_code, price, gtin, gtin_pack, pack) values (?,?,?,?,?,?,?,?,0,0,?,?,?,0,'','',1)",
                            args[:2] + (order,) + args[2:] + (known[0] if known else "", num(got), alt_grp, num(alt_code)))

    def KmSave(self, d, rk, client, key, grp, code, dm):
        self.db.execute("insert into km values (?,?,?,?,?,?,?)", (d, num(rk), num(client), num(key), grp.strip(), num(code), text_of(dm)))

    def SavePoints(self, d, rk, client, key, fact_time, cause, time, auth_code, claim_date, claim_times):
        self.db.execute("update points set fact_time=?, cause=?, saved_at=?, auth_code=?, claim_date=?, claim_times=?, color=2"
                        " where date=? and rk=? and client=? and key=?",
                        (fact_time, num(cause), time, auth_code, claim_date, claim_times, d, num(rk), num(client), num(key)))

    def BeginKlientService(self, d, rk, client, key, time, now):
        self.db.execute("insert into arrivals values (?,?,?,?,'arrive',?,?)", (d, num(rk), num(client), num(key), time, now))

    def GoKlientService(self, d, rk, client, key, time, now):
        self.db.execute("insert into arrivals values (?,?,?,?,'go',?,?)", (d, num(rk), num(client), num(key), time, now))

    def insert_images(self, cols, vals):
        row = dict(zip(cols, vals))
        self.db.execute("insert into images values (?,?,?,?,?,?,?,?)",
                        (row["Дата"], num(row["КлючРейса"]), num(row["Клиент"]), num(row["Ключ"]), text_of(row["Штрихкод"]),
                         num(row["ИдУстрФото"]), row["ВремяФото"], row["Картинка"]))

    def SaveGps(self, device, lat, lon, time, fix, hdop, batt):
        self.db.execute("insert into gps values (?,?,?,?,?,?,?)", (device, num(lat), num(lon), time, num(fix), num(hdop), num(batt)))

    def SaveLog(self, device, time, text):
        self.db.execute("insert into log values (?,?,?)", (device, time, text))

    def OsmConfirm(self, osm_id):
        self.db.execute("update osm set confirmed = 1 where id = ?", (osm_id,))

    def OrderCallBack(self, d, rk, client, key, reason):
        self.db.execute("insert into callbacks values (?,?,?,?,?)", (d, num(rk), num(client), num(key), num(reason)))

    def SaveRoad(self, d, rk, algorithm, total, code, val):
        self.db.execute("delete from road where date=? and rk=? and code=?", (d, num(rk), num(code)))
        self.db.execute("insert into road values (?,?,?,?,?,?)", (d, num(rk), num(algorithm), num(total), num(code), num(val)))

    def run(self, text):
        result = ([], [])
        with self.lock:
            try:
                for st in tokenize(text):
                    words = [v for k, v in st[:3] if k == "word"]
                    if words[:1] == ["exec"] and len(st) > 1:
                        name = st[1][1].split(".")[-1]
                        args = [value(t) for t in st[2:] if t != ("punct", ",")]
                        proc = getattr(self, name, None)
                        if not name[:1].isupper() or proc is None:
                            raise ServiceError("Неизвестная процедура " + name)
                        try:
                            res = proc(*[text_of(a) for a in args])
                        except TypeError:
                            raise ServiceError("Неверные параметры процедуры " + name)
                    elif [w.lower() for w in words[:2]] == ["insert", "into"] and st[2][1].endswith("Images"):
                        inner = [t for t in st[3:] if t[0] != "punct"]
                        half = [t[1] for t in inner].index("values")
                        res = self.insert_images([t[1] for t in inner[:half]], [value(t) for t in inner[half + 1:]])
                    else:
                        raise ServiceError("Неизвестная команда")
                    if res is not None:
                        result = res
                self.db.commit()
            except Exception:
                self.db.rollback()
                raise
        return result


def reply_xml(error, fields, rows):
    tables = "".join("<Table %s/>" % " ".join("col%d=%s" % (i, quoteattr(str(v))) for i, v in enumerate(r) if v is not None)
                     for r in rows)
    return ('<?xml version="1.0" encoding="utf-8"?><soap:Envelope xmlns:soap="%s"><soap:Body>'
            '<Select2Response xmlns="%s"><Select2Result>%s</Select2Result><xml>%s</xml><fields>%s</fields>'
            '</Select2Response></soap:Body></soap:Envelope>'
            % (ENV, NS, escape(error), escape("<NewDataSet>%s</NewDataSet>" % tables), escape("%".join(fields))))


def make_handler(store):
    class Handler(BaseHTTPRequestHandler):
        def send(self, code, body, ctype):
            self.send_response(code)
            self.send_header("Content-Type", ctype)
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)

        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length", 0)))
            try:
                query = ElementTree.fromstring(body).find(".//{%s}query" % NS).text or ""
                fields, rows = store.run(query)
                out = reply_xml("", fields, rows)
            except ServiceError as e:
                out = reply_xml(str(e), [], [])
            except Exception as e:
                out = reply_xml("%s: %s" % (type(e).__name__, e), [], [])
            self.send(200, out.encode("utf-8"), "text/xml; charset=utf-8")

        def do_GET(self):
            path = os.path.join(HERE, "files", os.path.basename(self.path))
            if self.path.startswith("/apk/") and os.path.isfile(path):
                self.send(200, open(path, "rb").read(), "application/vnd.android.package-archive")
            else:
                self.send(404, b"not found", "text/plain")

        def log_message(self, *args):
            pass

    return Handler


def main():
    ap = argparse.ArgumentParser(description=__doc__.split("\n")[0])
    ap.add_argument("--port", type=int, default=8085)
    ap.add_argument("--store", default="target/dataservice.db")
    ap.add_argument("--seed", default=os.path.join(HERE, "seed.json"))
    a = ap.parse_args()
    os.makedirs(os.path.dirname(os.path.abspath(a.store)), exist_ok=True)
    server = ThreadingHTTPServer(("127.0.0.1", a.port), make_handler(Store(a.store, a.seed)))
    print("data service stand-in on http://127.0.0.1:%d/dataService.asmx" % server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
