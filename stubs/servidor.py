#!/usr/bin/env python3
"""
Sustituto del servidor de la empresa (api-picadas.php y api-version-picadas.php), para pruebas y
para usar la app sin el servidor de verdad.

Guarda todo en memoria (una cuenta, sus sesiones y sus datos) y responde a partir de ese estado.
Los correos no se mandan: se escriben en la salida estándar, una línea cada uno:

    ESCUCHANDO <puerto>                      (una vez, al abrir el puerto)
    CORREO <destinatario>: <texto>           (contraseña temporal o código de un día)

Uso: python3 servidor.py [--puerto 8765] [--usuario U] [--email E] [--clave C] [--nombre N]
     [--telefono T] [--dias-prueba 30] [--apk FICHERO [--version 1.0] [--codigo 0]]
"""
import argparse
import base64
import hashlib
import json
import math
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

# Acciones que no tocan los datos: se atienden aunque la licencia no esté en vigor.
SIN_LICENCIA = {"entrar", "salir", "cuenta", "nueva_clave", "cambiar_clave"}

CODIGO_VALIDEZ = 10 * 60   # segundos que vale el código para borrar un día


class Fallo(Exception):
    """Respuesta de error: código HTTP y texto para el usuario."""
    def __init__(self, codigo, texto):
        super().__init__(texto)
        self.codigo, self.texto = codigo, texto


def correo(destino, texto):
    # En lugar de mandarlo, una línea en la salida (las pruebas la leen).
    print(f"CORREO {destino}: {texto}", flush=True)


class Estado:
    """La cuenta y todo lo que la app ha subido. Se usa siempre bajo `bloqueo`."""

    def __init__(self, o):
        self.bloqueo = threading.Lock()
        self.usuario, self.email, self.clave = o.usuario, o.email, o.clave
        self.nombre, self.telefono = o.nombre, o.telefono
        self.temporal = False            # la clave actual viene de nueva_clave
        # Prueba gratuita desde que arranca el sustituto.
        self.inicio = int(time.time())
        self.fin = self.inicio + o.dias_prueba * 86400
        self.tokens = {}                 # token -> dispositivo
        self.preferencias = {"descanso_minutos": 90, "antelacion_minutos": 5}
        self.picadas = {}                # cuando -> entrada
        self.trabajos = {}               # id -> {id, cuando, texto, fotos: [bytes]}
        self.notas = {}                  # id -> {id, dia, creada, texto, aviso, fotos: [bytes]}
        self.jornadas = {}               # dia -> {horas, entrada, salida}
        self.borrados = []               # [{tipo, id}]
        self.codigos = {}                # (calendario, dia) -> (código, caduca)

    def vigente(self):
        return time.time() < self.fin

    def borrado(self, tipo, id):
        if {"tipo": tipo, "id": id} not in self.borrados:
            self.borrados.append({"tipo": tipo, "id": id})

    # ---- Sesión y cuenta ----

    def entrar(self, c, q):
        acceso = str(c.get("acceso", "")).strip().lower()
        if acceso not in (self.usuario.lower(), self.email.lower()) or c.get("clave") != self.clave:
            raise Fallo(401, "Usuario o contraseña incorrectos.")
        token = secrets.token_hex(32)
        self.tokens[token] = c.get("dispositivo", "")
        return {"token": token, "clave_temporal": self.temporal}

    def salir(self, c, q, token):
        self.tokens.pop(token, None)
        return {"ok": True}

    def cuenta(self, c, q, token):
        ahora = time.time()
        vigente = ahora < self.fin
        return {
            "nombre": self.nombre, "usuario": self.usuario, "email": self.email,
            "telefono": self.telefono, "tipo": "prueba", "vigente": vigente,
            "inicio": self.inicio, "fin": self.fin,
            "dias_restantes": math.ceil((self.fin - ahora) / 86400) if vigente else 0,
        }

    def nueva_clave(self, c, q, token):
        self.clave, self.temporal = secrets.token_hex(5), True
        correo(self.email, f"Tu contraseña temporal: {self.clave} (al entrar te pedirá cambiarla).")
        return {"ok": True}

    def cambiar_clave(self, c, q, token):
        if c.get("actual") != self.clave:
            raise Fallo(422, "La contraseña actual no es correcta.")
        nueva = c.get("nueva")
        if not isinstance(nueva, str) or not nueva:
            raise Fallo(422, "Falta la contraseña nueva.")
        self.clave, self.temporal = nueva, False
        return {"ok": True}

    # ---- Datos ----

    def ajustes(self, c, q, token):
        self.preferencias = {"descanso_minutos": int(c["descanso_minutos"]),
                        "antelacion_minutos": int(c["antelacion_minutos"])}
        return {"ok": True}

    def picada(self, c, q, token):
        self.picadas[int(c["cuando"])] = bool(c["entrada"])
        return {"ok": True}

    def trabajo(self, c, q, token):
        id = str(c["id"])
        self.trabajos[id] = {"id": id, "cuando": int(c["cuando"]), "texto": c.get("texto", ""),
                             "fotos": c.get("fotos", [])}
        return {"ok": True}

    def nota(self, c, q, token):
        id = str(c["id"])
        self.notas[id] = {"id": id, "dia": c["dia"], "creada": int(c["creada"]),
                          "texto": c.get("texto", ""), "aviso": int(c.get("aviso") or 0),
                          "fotos": c.get("fotos", [])}
        return {"ok": True}

    def jornada(self, c, q, token):
        self.jornadas[str(c["dia"])] = {"horas": c["horas"], "entrada": c["entrada"],
                                        "salida": c["salida"]}
        return {"ok": True}

    def trabajo_borrar(self, c, q, token):
        id = str(c["id"])
        self.trabajos.pop(id, None)
        self.borrado("t", id)
        return {"ok": True}

    def nota_borrar(self, c, q, token):
        id = str(c["id"])
        self.notas.pop(id, None)
        self.borrado("n", id)
        return {"ok": True}

    def datos(self, c, q, token):
        return {
            "ajustes": self.preferencias,
            "picadas": [{"entrada": e, "cuando": t} for t, e in sorted(self.picadas.items())],
            "borrados": self.borrados,
            "trabajos": [{"id": t["id"], "texto": t["texto"], "fotos": len(t["fotos"]),
                          "cuando": t["cuando"]} for t in self.trabajos.values()],
            "notas": [{"id": n["id"], "dia": n["dia"], "creada": n["creada"], "texto": n["texto"],
                       "fotos": len(n["fotos"]), "aviso": n["aviso"]} for n in self.notas.values()],
        }

    def foto(self, c, q, token):
        # GET ?a=foto&id=…&tipo=t|n&n=…: la foto n-ésima en base64.
        donde = {"t": self.trabajos, "n": self.notas}.get(q.get("tipo"), {})
        elemento = donde.get(q.get("id", ""))
        n = q.get("n", "")
        if elemento is None or not n.isdigit() or int(n) >= len(elemento["fotos"]):
            raise Fallo(404, "No existe esa foto.")
        return {"foto": base64.b64encode(elemento["fotos"][int(n)]).decode("ascii")}

    # ---- Borrar un día (con código por correo) ----

    def dia_codigo(self, c, q, token):
        calendario, dia = str(c["calendario"]), str(c["dia"])
        codigo = f"{secrets.randbelow(1_000_000):06d}"
        self.codigos[(calendario, dia)] = (codigo, time.time() + CODIGO_VALIDEZ)
        correo(self.email, f"Para borrar el día {dia} ({calendario}), tu código: {codigo}. "
                           "Caduca en 10 minutos.")
        return {"correo": self.email}

    def dia_borrar(self, c, q, token):
        calendario, dia = str(c["calendario"]), str(c["dia"])
        codigo, caduca = self.codigos.get((calendario, dia), (None, 0))
        if codigo is None or str(c.get("codigo")) != codigo or time.time() > caduca:
            raise Fallo(422, "El código no es correcto.")
        del self.codigos[(calendario, dia)]          # cada código vale una sola vez
        if calendario == "laboral":
            desde, hasta = int(c["desde"]), int(c["hasta"])
            picadas = [t for t in self.picadas if desde <= t < hasta]
            for t in picadas:
                del self.picadas[t]
            self.borrado("d", f"{desde}-{hasta}")
            trabajos = [id for id, t in self.trabajos.items() if desde <= t["cuando"] < hasta]
            for id in trabajos:
                del self.trabajos[id]
                self.borrado("t", id)
            return {"picadas": len(picadas), "trabajos": len(trabajos)}
        notas = [id for id, n in self.notas.items() if n["dia"] == dia]
        for id in notas:
            del self.notas[id]
            self.borrado("n", id)
        return {"notas": len(notas)}


# Acciones con sesión: cada una es el método de Estado del mismo nombre.
ACCIONES = {"salir", "cuenta", "nueva_clave", "cambiar_clave", "ajustes", "picada", "trabajo", "nota",
            "jornada", "trabajo_borrar", "nota_borrar", "datos", "foto", "dia_codigo", "dia_borrar"}


def leer_multipart(cuerpo, tipo):
    """Campos de texto y fotos ("fotos", en orden) de un multipart/form-data como el de la app."""
    limite = tipo.split("boundary=", 1)[1].split(";")[0].strip().strip('"').encode()
    campos, fotos = {}, []
    for parte in cuerpo.split(b"--" + limite)[1:]:
        if parte.startswith(b"--"):
            break                                    # límite de cierre
        cabeceras, _, valor = parte.partition(b"\r\n\r\n")
        if valor.endswith(b"\r\n"):
            valor = valor[:-2]
        disposicion = cabeceras.decode("utf-8", "replace")
        nombre = disposicion.split('name="', 1)[1].split('"', 1)[0]
        if nombre == "fotos":
            fotos.append(valor)
        else:
            campos[nombre] = valor.decode("utf-8")
    campos["fotos"] = fotos
    return campos


class Manejador(BaseHTTPRequestHandler):
    estado = None      # Estado compartido
    apk = None         # (bytes, {version, codigo, sha256}) o None

    def log_message(self, *args):
        pass           # la salida es solo para ESCUCHANDO y CORREO

    def responder(self, codigo, datos, tipo="application/json; charset=utf-8"):
        cuerpo = datos if isinstance(datos, bytes) else json.dumps(datos, ensure_ascii=False).encode()
        self.send_response(codigo)
        self.send_header("Content-Type", tipo)
        self.send_header("Content-Length", str(len(cuerpo)))
        self.end_headers()
        self.wfile.write(cuerpo)

    def do_GET(self):
        self.atender()

    def do_POST(self):
        self.atender()

    def atender(self):
        # El cuerpo se lee siempre, también si se va a rechazar, para no cortar al cliente.
        cuerpo = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        url = urlsplit(self.path)
        if url.path.endswith("/api-version-picadas.php"):
            return self.version()
        if url.path == "/picadas.apk" and self.apk:
            return self.responder(200, self.apk[0], "application/vnd.android.package-archive")
        if not url.path.endswith("/api-picadas.php"):
            return self.responder(404, {"error": "No existe."})
        q = {k: v[0] for k, v in parse_qs(url.query).items()}
        accion = q.get("a", "")
        if accion != "entrar" and accion not in ACCIONES:
            return self.responder(400, {"error": "Acción desconocida."})
        try:
            tipo = self.headers.get("Content-Type", "")
            if tipo.startswith("multipart/form-data"):
                c = leer_multipart(cuerpo, tipo)
            else:
                c = json.loads(cuerpo) if cuerpo.strip() else {}
        except (ValueError, IndexError, UnicodeDecodeError):
            return self.responder(400, {"error": "La petición no es válida."})
        e = self.estado
        with e.bloqueo:
            try:
                if accion == "entrar":
                    return self.responder(200, e.entrar(c, q))
                auth = self.headers.get("Authorization", "")
                token = auth[7:].strip() if auth.startswith("Bearer ") else ""
                if token not in e.tokens:
                    raise Fallo(401, "La sesión no es válida. Vuelve a entrar.")
                if accion not in SIN_LICENCIA and not e.vigente():
                    raise Fallo(403, "La licencia no está en vigor. Actívala en la web para seguir.")
                self.responder(200, getattr(e, accion)(c, q, token))
            except Fallo as f:
                self.responder(f.codigo, {"error": f.texto})
            except (KeyError, ValueError, TypeError, AttributeError):
                self.responder(400, {"error": "Faltan datos o no son válidos."})

    def version(self):
        # Sin APK publicado: un objeto vacío (la app se queda como está).
        if not self.apk:
            return self.responder(200, {})
        maquina = self.headers.get("Host") or f"127.0.0.1:{self.server.server_address[1]}"
        return self.responder(200, dict(self.apk[1], url=f"http://{maquina}/picadas.apk"))


def main():
    p = argparse.ArgumentParser(description="Sustituto del servidor de Picadas (estado en memoria).")
    p.add_argument("--puerto", type=int, default=8765, help="0 = uno libre cualquiera")
    p.add_argument("--usuario", default="prueba")
    p.add_argument("--email", default="prueba@example.com")
    p.add_argument("--clave", default="clave-prueba-1")
    p.add_argument("--nombre", default="Cuenta de prueba")
    p.add_argument("--telefono", default="600000000")
    p.add_argument("--dias-prueba", type=int, default=30)
    p.add_argument("--apk", help="APK publicado en api-version-picadas.php")
    p.add_argument("--version", default="1.0", help="nombre de versión del APK")
    p.add_argument("--codigo", type=int, default=0, help="código de versión del APK")
    o = p.parse_args()

    sys.stdout.reconfigure(encoding="utf-8")
    Manejador.estado = Estado(o)
    if o.apk:
        with open(o.apk, "rb") as f:
            datos = f.read()
        Manejador.apk = (datos, {"version": o.version, "codigo": o.codigo,
                                 "sha256": hashlib.sha256(datos).hexdigest()})
    servidor = ThreadingHTTPServer(("127.0.0.1", o.puerto), Manejador)
    servidor.daemon_threads = True
    print(f"ESCUCHANDO {servidor.server_address[1]}", flush=True)
    try:
        servidor.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
