#!/usr/bin/env python3
"""Stand-in for the shop's PHP seller API, which can't be had here (Python 3 standard library only).

It answers the app's HTTPS POSTs to https://shop.example/seller/api/api-v1.php, form-urlencoded (Volley) or
multipart/form-data (product uploads), and picks the action by which of its keys is present (PHP isset style).
Each request must carry `accesskey=YOUR_ACCESS_KEY` and `Authorization: Bearer <JWT>` signed HS256 with
YOUR_JWT_SECRET. Answers are JSON with string values, {"error": true, "message": ...} on any failure.
The data comes from data.json at start; changes stay in memory until the process ends. Uploaded files go to
run/uploads and are served by GET /upload/<name> (their URLs: https://shop.example/upload/<name>).

Run it with start.sh / stop.sh (they also make run/cert.pem, run/key.pem and run/truststore.jks).
Environment: STUB_HOST (127.0.0.1), STUB_PORT (443), STUB_CERT / STUB_KEY (run/cert.pem, run/key.pem),
STUB_URL (https://shop.example, the base of upload URLs).
run/settings.json, when it exists, is re-read on every request and overrides the "settings" of data.json,
e.g. {"maintenance": "1"} makes get_shipping_type report maintenance.
"""
import base64, hashlib, hmac, json, mimetypes, os, re, ssl, threading, time
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(HERE, "run")
UPLOADS = os.path.join(RUN, "uploads")
URL = os.environ.get("STUB_URL", "https://shop.example")
ACCESS_KEY, JWT_KEY = "YOUR_ACCESS_KEY", b"YOUR_JWT_SECRET"
with open(os.path.join(HERE, "data.json"), encoding="utf-8") as fh:
    DB = json.load(fh)
LOCK = threading.Lock()
ACTIONS = {}
STATUSES = ("received", "processed", "shipped", "delivered", "cancelled", "returned")
SELLER_KEYS = ("id mobile fcm_id name store_name email password balance customer_privacy logo view_order_otp "
               "assign_delivery_boy status").split()
PRODUCT_KEYS = ("id seller_id name tax_id category_id subcategory_id indicator manufacturer made_in return_status "
                "cancelable_status till_status image description status delivery_places pincodes is_approved "
                "return_days type standard_shipping pickup_location meta_keywords meta_description tags_id "
                "fssai_lic_no").split()
PRODUCT_FORM = ("name description indicator manufacturer made_in return_status return_days cancelable_status "
                "till_status fssai_lic_no meta_keywords meta_description meta_tags").split()
VARIANT_KEYS = ("id type measurement measurement_unit_id price hsn_code discounted_price serve_for stock "
                "stock_unit_id weight height length breadth").split()
VARIANT_DEFAULTS = {"discounted_price": "0", "serve_for": "Available", "stock": "0"}
SIZES = ("weight", "height", "length", "breadth")
ORDER_KEYS = ("id date_added otp order_note user_name mobile address total delivery_charge discounted_price "
              "promo_code promo_discount wallet_balance final_total pincode_id").split()
ITEM_KEYS = ("id name measurement unit quantity price discounted_price tax_amount tax_percentage sub_total image "
             "active_status pickup_location shipment_id awb_code is_canceled pickup_status shipping_method "
             "weight").split()
LOCATION_KEYS = ("pickup_location name email phone address address_2 city state country pin_code latitude "
                 "longitude").split()


class ApiError(Exception):
    pass


def fail(message):
    raise ApiError(message)


def action(name):
    def register(fn):
        ACTIONS[name] = fn
        return fn
    return register


def ok(message, data=None, **extra):
    return {"error": False, "message": message, **({} if data is None else {"data": data}), **extra}


def need(f, key):
    value = f.get(key, "").strip()
    return value or fail(f"{key} is required")


def number(value, default=0.0):
    try:
        return float(value)
    except (TypeError, ValueError):
        return default


def find(table, value, what=None, key="id"):
    row = next((r for r in DB[table] if r[key] == value), None)
    return row or (what and fail(f"{what} not found"))


def name_of(table, value, key="name", default=""):
    row = find(table, value)
    return row[key] if row else default


def matches(f, text):
    return f.get("search", "").strip().lower() in text.lower()


def page(f, rows, what, limit=10):
    rows or fail(f"No {what} found")
    offset, limit = int(number(f.get("offset"))), int(number(f.get("limit"), limit))
    return ok(f"{what.capitalize()} retrieved successfully", rows[offset:offset + limit], total=str(len(rows)))


def settings():
    values = dict(DB["settings"])
    path = os.path.join(RUN, "settings.json")
    if os.path.exists(path):
        with open(path, encoding="utf-8") as fh:
            values.update(json.load(fh))
    return values


def seller(f, key="seller_id"):
    return find("sellers", need(f, key), "Seller")


def pickup(seller_id, name):
    rows = DB["pickup_locations"]
    return next((p for p in rows if p["seller_id"] == seller_id and p["pickup_location"] == name), None)


def store(upload):
    filename, data = upload
    name = f"{time.time_ns()}-{re.sub(r'[^A-Za-z0-9._-]', '_', os.path.basename(filename or 'file'))}"
    os.makedirs(UPLOADS, exist_ok=True)
    with open(os.path.join(UPLOADS, name), "wb") as fh:
        fh.write(data)
    return f"{URL}/upload/{name}"


# ---- settings, login, lookups ----

@action("get_shipping_type")
def get_shipping_type(f, files):
    s = settings()
    return {"error": False, "maintenance": s["maintenance"], "shipping_type": s["shipping_type"], "currency": s["currency"]}


@action("login")
def login(f, files):
    mobile, password = need(f, "mobile"), need(f, "password")
    s = next((s for s in DB["sellers"] if s["mobile"] == mobile and s["password"] == password), None)
    s or fail("Invalid mobile number or password")
    s["fcm_id"] = f.get("fcm_id", "")
    return ok("Logged in successfully", [{k: s[k] for k in SELLER_KEYS}])


@action("get_units")
def get_units(f, files):
    return ok("Units retrieved successfully", DB["units"])


@action("get_pincodes")
def get_pincodes(f, files):
    return ok("Pincodes retrieved successfully", DB["pincodes"])


@action("get_categories")
def get_categories(f, files):
    ids = seller(f)["categories"].split(",")
    return page(f, [c for c in DB["categories"] if c["id"] in ids and matches(f, c["name"])], "categories", 30)


@action("get_subcategories")
def get_subcategories(f, files):
    category = find("categories", need(f, "category_id"), "Category")
    rows = [s for s in DB["subcategories"] if s["category_id"] == category["id"] and matches(f, s["name"])]
    return page(f, rows, "subcategories", 30)


@action("get_taxes")
def get_taxes(f, files):
    return page(f, [t for t in DB["taxes"] if matches(f, f"{t['title']} {t['percentage']}%")], "taxes", 30)


@action("get_slug")
def get_slug(f, files):
    s = seller(f)
    names = [p["pickup_location"] for p in DB["pickup_locations"] if p["seller_id"] == s["id"]]
    return ok("Pickup locations retrieved successfully", names or fail("No pickup locations found"))


@action("get_pickup_location")
def get_pickup_location(f, files):
    s = seller(f)
    return page(f, [p for p in DB["pickup_locations"] if p["seller_id"] == s["id"]], "pickup locations")


@action("add_pickup_location")
def add_pickup_location(f, files):
    s = seller(f)
    row = {"seller_id": s["id"], **{k: f.get(k, "").strip() if k == "address_2" else need(f, k) for k in LOCATION_KEYS}}
    pickup(s["id"], row["pickup_location"]) and fail("Pickup location already exists")
    DB["pickup_locations"].append(row)
    return ok("Pickup location added successfully")


@action("get_delivery_boys")
def get_delivery_boys(f, files):
    pin = find("pincodes", need(f, "pincode_id"), "Pincode")
    boys = [{"id": b["id"], "name": b["name"]} for b in DB["delivery_boys"]
            if b["pincode_id"] == pin["id"] and matches(f, b["name"])]
    return page(f, boys, "delivery boys", 30)


# ---- products ----

def variant_out(v):
    return {**{k: v.get(k, "") for k in VARIANT_KEYS},
            "measurement_unit_name": name_of("units", v["measurement_unit_id"]), "images": list(v.get("images", []))}


def product_out(p):
    variants = [variant_out(v) for v in DB["variants"] if v["product_id"] == p["id"]]
    return {**{k: p.get(k, "") for k in PRODUCT_KEYS}, "category_name": name_of("categories", p["category_id"]),
            "subcategory_name": name_of("subcategories", p["subcategory_id"]),
            "tax_title": name_of("taxes", p["tax_id"], "title"),
            "tax_percentage": name_of("taxes", p["tax_id"], "percentage", "0"),
            "price": variants[0]["price"] if variants else "0", "variants": variants,
            "other_images": list(p.get("other_images", []))}


def effective_price(p):
    v = p["variants"][0] if p["variants"] else {}
    return number(v.get("discounted_price")) or number(v.get("price"))


@action("get_products")
def get_products(f, files):
    s, low = seller(f), number(settings().get("low_stock_limit"), 10)
    rows = [product_out(p) for p in DB["products"] if p["seller_id"] == s["id"] and matches(f, p["name"])]
    if f.get("filter") == "out_stock":
        rows = [p for p in rows if any(v["serve_for"] == "Sold Out" or number(v["stock"]) <= 0 for v in p["variants"])]
    elif f.get("filter") == "low_stock":
        rows = [p for p in rows if any(number(v["stock"]) < low for v in p["variants"])]
    if f.get("shipping_type") in ("local", "standard"):
        rows = [p for p in rows if p["standard_shipping"] == ("1" if f["shipping_type"] == "standard" else "0")]
    if f.get("sort") in ("high", "low"):
        rows.sort(key=effective_price, reverse=f["sort"] == "high")
    else:
        rows.sort(key=lambda p: int(p["id"]), reverse=f.get("sort") != "old")
    return page(f, rows, "products")


def save_product(f, files, update):
    s = seller(f)
    p = find("products", need(f, "id"), "Product") if update else None
    if p and p["seller_id"] != s["id"]:
        fail("Product not found")
    need(f, "name")
    category = find("categories", need(f, "category_id"), "Category")
    sub, tax = f.get("subcategory_id", "").strip() or "0", f.get("tax_id", "").strip() or "0"
    if sub != "0" and find("subcategories", sub, "Subcategory")["category_id"] != category["id"]:
        fail("Subcategory not found")
    tax == "0" or find("taxes", tax, "Tax")
    kind, ship = f.get("type", "packet"), f.get("shipping_type", "local")
    fields = {"tags_id" if k == "meta_tags" else k: f[k].strip() for k in PRODUCT_FORM if k in f}
    fields.update(category_id=category["id"], subcategory_id=sub, tax_id=tax, type=kind)
    if ship == "standard":
        place = need(f, "pickup_location")
        pickup(s["id"], place) or fail("Pickup location not found")
        fields.update(standard_shipping="1", pickup_location=place, delivery_places="", pincodes="")
    else:
        pins = f.get("pincodes", "").strip()
        for pin in filter(None, pins.split(",")):
            find("pincodes", pin, "Pincode")
        fields.update(standard_shipping="0", pickup_location="", pincodes=pins,
                      delivery_places=f.get("delivery_places", "0"))

    def column(key, i):  # loose products send one stock and stock unit for every variant
        if kind == "loose" and key in ("stock", "stock_unit_id"):
            return f.get(key, "").strip()
        values = f.get(key, "").split(",")
        return values[i].strip() if i < len(values) else ""

    ids = f.get("product_variant_id", "").split(",") if update else []
    variants = []
    for i in range(len(need(f, "measurement").split(","))):
        vid = ids[i].strip() if i < len(ids) else ""
        old = find("variants", vid, "Variant") if vid else None
        if old and old["product_id"] != p["id"]:
            fail("Variant not found")
        keys = VARIANT_KEYS[2:10] + (list(SIZES) if ship == "standard" else [])
        v = {k: column(k, i) or VARIANT_DEFAULTS.get(k, "0" if k in SIZES else "") for k in keys}
        v["measurement"] and v["price"] or fail(f"Measurement and price are required (variant {i + 1})")
        find("units", v["measurement_unit_id"], "Unit")
        variants.append((old, v))

    if p is None:
        p = {"id": str(max(int(x["id"]) for x in DB["products"]) + 1), "seller_id": s["id"], "status": "1",
             "is_approved": "0", "other_images": []}
        DB["products"].append(p)
    p.update(fields)
    if files.get("image"):
        p["image"] = store(files["image"][0])
    p["other_images"] = p.get("other_images", []) + [store(u) for u in files.get("other_images[]", [])]
    for i, (old, v) in enumerate(variants):
        if old is None:
            old = {"id": str(max(int(x["id"]) for x in DB["variants"]) + 1), "product_id": p["id"], "images": [],
                   **{k: "0" for k in SIZES}}
            DB["variants"].append(old)
        old.update(v, type=kind)
        old["images"] = old.get("images", []) + [store(u) for u in files.get(f"images[{i}][]", [])]
    return ok("Product updated successfully" if update else "Product added successfully", product_out(p))


@action("add_products")
def add_products(f, files):
    return save_product(f, files, False)


@action("update_products")
def update_products(f, files):
    return save_product(f, files, True)


@action("delete_variant")
def delete_variant(f, files):
    s, v = seller(f, "id"), find("variants", need(f, "variant_id"), "Variant")
    if find("products", v["product_id"])["seller_id"] != s["id"]:
        fail("Variant not found")
    DB["variants"].remove(v)
    return ok("Variant deleted successfully")


def remove_image(images, index):
    if not index.isdigit() or int(index) >= len(images):
        fail("Image not found")
    images.pop(int(index))
    return ok("Image deleted successfully")


@action("delete_other_images")
def delete_other_images(f, files):
    return remove_image(find("products", need(f, "product_id"), "Product")["other_images"], need(f, "image"))


@action("delete_variant_images")
def delete_variant_images(f, files):
    return remove_image(find("variants", need(f, "variant_id"), "Variant").setdefault("images", []), need(f, "image"))


# ---- orders, delivery, shipments, tracking ----

def items_of(order_id, seller_id):
    return [i for i in DB["order_items"] if i["order_id"] == order_id and i["seller_id"] == seller_id]


def order_out(o, seller_id):
    items = [{**{k: i.get(k, "") for k in ITEM_KEYS}, "delivery_boy_name": name_of("delivery_boys", i["delivery_boy_id"])}
             for i in items_of(o["id"], seller_id)]
    return {**{k: o.get(k, "") for k in ORDER_KEYS}, "items": items}


def seller_order(f):
    s, o = seller(f), find("orders", need(f, "order_id"), "Order")
    items_of(o["id"], s["id"]) or fail("Order not found")
    return s, o


def chosen_items(f, key, s, o):
    ids, mine = [x.strip() for x in need(f, key).split(",")], {i["id"]: i for i in items_of(o["id"], s["id"])}
    all(x in mine for x in ids) or fail("Invalid order item id")
    return [mine[x] for x in ids]


def place_of(item, s):
    location = pickup(s["id"], item["pickup_location"])
    return location["city"] if location else s["store_name"]


def record(items, activity, location, shipment=""):
    DB["events"].append({"date": time.strftime("%Y-%m-%d %H:%M:%S"), "activity": activity, "location": location,
                         "items": [i["id"] for i in items], "shipment": shipment})


@action("get_orders")
def get_orders(f, files):
    s, o = seller_order(f)
    return ok("Order retrieved successfully", [order_out(o, s["id"])])


@action("update_order_status")
def update_order_status(f, files):
    s, o = seller_order(f)
    items = chosen_items(f, "order_item_id", s, o)
    status, boy_id = f.get("status", "").strip(), f.get("delivery_boy_id", "").strip()
    status or boy_id or fail("Select a status or a delivery boy")
    status and status not in STATUSES and fail("Invalid status")
    boy = find("delivery_boys", boy_id, "Delivery boy") if boy_id else None
    any(i["is_canceled"] == "1" for i in items) and fail("A cancelled item can't be updated")
    for i in items:
        i.update({"active_status": status, "is_canceled": "1" if status == "cancelled" else ""} if status else {})
        i.update({"delivery_boy_id": boy["id"]} if boy else {})
    if status:
        record(items, f"Order {status}", place_of(items[0], s))
    if boy:
        record(items, f"Assigned to delivery boy {boy['name']}", place_of(items[0], s))
    return ok("Order updated successfully", [order_out(o, s["id"])])


@action("create_shiprocket_order")
def create_shiprocket_order(f, files):
    s, o = seller_order(f)
    items, place = chosen_items(f, "order_item_ids", s, o), need(f, "pickup_locations")
    location = pickup(s["id"], place) or fail("Pickup location not found")
    sizes = [number(need(f, k)) for k in SIZES]
    need(f, "subtotal")
    min(sizes) > 0 or fail("Weight and dimensions must be greater than 0")
    for i in items:
        if i["shipping_method"] != "standard" or i["is_canceled"] or i["shipment_id"] or i["pickup_location"] != place:
            fail(f"Order item {i['id']} can't be shipped from {place}")
    used = [i["shipment_id"] for i in DB["order_items"]] + [e["shipment"] for e in DB["events"]]
    shipment = str(max([1000] + [int(x) for x in used if x.isdigit()]) + 1)
    for i in items:
        i.update(shipment_id=shipment, awb_code="", pickup_status="0")
    record(items, f"Shipment {shipment} created ({sizes[0]:g} kg, {sizes[2]:g}x{sizes[3]:g}x{sizes[1]:g} cm)",
           location["city"], shipment)
    return ok(f"Shipment {shipment} created", [order_out(o, s["id"])])


def shipment_action(f, check, change, activity, message):
    s, shipment = seller(f), need(f, "shipment_id")
    items = [i for i in DB["order_items"] if i["shipment_id"] == shipment and i["seller_id"] == s["id"]]
    items or fail("Shipment not found")
    check(items[0])
    for i in items:
        i.update(change(shipment))
    record(items, activity.format(awb=items[0]["awb_code"], shipment=shipment), place_of(items[0], s), shipment)
    return ok(message, [order_out(find("orders", items[0]["order_id"]), s["id"])])


@action("generate_awb")
def generate_awb(f, files):
    return shipment_action(f, lambda i: i["awb_code"] and fail("AWB already generated for this shipment"),
                           lambda sid: {"awb_code": f"AWB{sid}", "pickup_status": "1"}, "AWB {awb} assigned",
                           "AWB generated successfully")


@action("send_pickup_request")
def send_pickup_request(f, files):
    def check(i):
        i["awb_code"] or fail("Generate the AWB first")
        i["pickup_status"] == "2" and fail("Pickup already requested")
    return shipment_action(f, check, lambda sid: {"pickup_status": "2"}, "Pickup requested (AWB {awb})",
                           "Pickup request sent successfully")


@action("cancle_order")
def cancel_order(f, files):
    return shipment_action(f, lambda i: None, lambda sid: {"shipment_id": "", "awb_code": "", "pickup_status": "0"},
                           "Shipment {shipment} cancelled", "Shipment cancelled successfully")


@action("track_order")
def track_order(f, files):
    item, shipment = f.get("order_item_id", "").strip(), f.get("shipment_id", "").strip()
    found = [{k: e[k] for k in ("date", "activity", "location")} for e in reversed(DB["events"])
             if (item and item in e["items"]) or (shipment and e["shipment"] == shipment)]
    if not found:
        return {"error": True, "message": "No tracking details found", "activities": []}
    return ok("Tracking details retrieved successfully", activities=found)


# ---- HTTP ----

def parse(content_type, body):
    if not content_type.startswith("multipart/form-data"):
        return {k: v[-1] for k, v in parse_qs(body.decode("utf-8"), keep_blank_values=True).items()}, {}
    message = BytesParser().parsebytes(b"Content-Type: " + content_type.encode() + b"\r\n\r\n" + body)
    fields, files = {}, {}
    for part in message.get_payload():
        name, data = part.get_param("name", header="content-disposition"), part.get_payload(decode=True)
        if part.get_filename() is None:
            fields[name] = data.decode("utf-8")
        else:
            files.setdefault(name, []).append((part.get_filename(), data))
    return fields, files


def b64(text):
    return base64.urlsafe_b64decode(text + "=" * (-len(text) % 4))


def jwt_ok(header):
    try:
        head, claims, signature = header.removeprefix("Bearer ").split(".")
        good = hmac.new(JWT_KEY, f"{head}.{claims}".encode(), hashlib.sha256).digest()
        return (header.startswith("Bearer ") and json.loads(b64(head)).get("alg") == "HS256"
                and hmac.compare_digest(b64(signature), good))
    except Exception:
        return False


class Handler(BaseHTTPRequestHandler):
    def reply(self, code, content_type, data):
        self.send_response(code)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_POST(self):
        if self.path.split("?")[0] != "/seller/api/api-v1.php":
            return self.send_error(404)
        body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            try:
                f, files = parse(self.headers.get("Content-Type", ""), body)
            except Exception:
                fail("Invalid request body")
            f.get("accesskey") == ACCESS_KEY or fail("Invalid access key")
            jwt_ok(self.headers.get("Authorization", "")) or fail("Unauthorized access not allowed")
            name = next((a for a in ACTIONS if a in f), None) or fail("Invalid request")
            self.log_message("action %s", name)
            with LOCK:
                answer = ACTIONS[name](f, files)
        except ApiError as e:
            answer = {"error": True, "message": str(e)}
        self.reply(200, "application/json; charset=utf-8", json.dumps(answer, ensure_ascii=False).encode())

    def do_GET(self):
        path = os.path.join(UPLOADS, os.path.basename(self.path.split("?")[0]))
        if not self.path.startswith("/upload/") or not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as fh:
            self.reply(200, mimetypes.guess_type(path)[0] or "application/octet-stream", fh.read())


def main():
    host, port = os.environ.get("STUB_HOST", "127.0.0.1"), int(os.environ.get("STUB_PORT", "443"))
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(os.environ.get("STUB_CERT", os.path.join(RUN, "cert.pem")),
                            os.environ.get("STUB_KEY", os.path.join(RUN, "key.pem")))
    server = ThreadingHTTPServer((host, port), Handler)
    # the TLS handshake runs in each request's thread, so a silent client can't hold up the others
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    print(f"seller API stand-in on https://{host}:{port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
