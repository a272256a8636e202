#!/usr/bin/env python3
"""Stand-in for the ranch's Google Apps Script web app (the real one, which keeps the ranch in a
spreadsheet, can't be had here). It is NOT the real server: it exists for the tests and the start
sequence, and was written from the Android app's callers (PotreroRepository and data/api/*).

Run:  python3 stubs/apps_script.py --port 8765 --token 4567 [--seed PATH]
      (--port 0 picks a free port; --seed defaults to seed.json beside this file)
Prints "listening on 127.0.0.1:PORT" once ready. Standard library only.

Protocol: POST to any path ending in /exec (anything else: 404), JSON body
  {"token": t, "pin": t, "accion": a, "action": a, "datos": d, "data": d}
token is read from token or pin, the action from accion or action, the payload from datos or data.
Replies are HTTP 200 with {"ok": true, "resultado": ...} or {"ok": false, "error": "..."}
(wrong token, unknown action, unknown lot or paddock, malformed payload...).

Actions: ping; V2: getDashboardData, registrarMovimiento, registrarPesaje, registrarLluvia,
registrarEvento; V1: obtenerResumen, obtenerPlan, ejecutarPlan, obtenerDatosMover, moverLote,
registrarLluvia (V1 or V2 payload), editarLluvia, obtenerLluvias.
Debug (tests only, read-only, token required): __estado returns the whole in-memory state:
  {"hoy", "config", "potreros", "lotes", "lluvias", "movimientos", "eventos", "pesajes"}.

The state is loaded from the seed at start and lives in memory only (never written back).
A lot is "due to rotate" when its days in the current paddock >= that paddock's cicloDias; each
due lot (longest stay first) is offered the free paddock with the most rest days not already
offered to another lot.
"""
import argparse
import copy
import json
import os
import sys
import threading
import unicodedata
from datetime import date, datetime, timedelta
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OCUPADO, DESCANSO = "Ocupado", "En Descanso"
TIPOS_EVENTO = ["Alta - Nacimiento", "Alta - Excedente", "Baja - Mortandad", "Baja - Faltante",
                "Baja", "Sanidad", "Suplementación"]
CLAVES_HEMBRA = ["vaca", "vaquilla", "hembra", "matriz", "madre", "ternera"]
CLAVES_MACHO = ["macho", "toro", "novillo", "buey"]


class ApiError(Exception):
    """Reported to the app as {"ok": false, "error": message}."""


# ---------------------------------------------------------------- small helpers
def norm(s):
    """Lower case, no accents, single spaces, ' - ' around hyphens: for lenient name matching."""
    s = unicodedata.normalize("NFKD", str(s))
    s = "".join(c for c in s if not unicodedata.combining(c))
    return " ".join(s.lower().replace("-", " - ").split())


def parse_fecha(s):
    """Accepts yyyy-MM-dd or dd/MM/yyyy (the app sends both), with an optional time after it."""
    token = str(s).strip().replace("T", " ").split(" ")[0]
    for fmt in ("%Y-%m-%d", "%d/%m/%Y", "%d-%m-%Y"):
        try:
            return datetime.strptime(token, fmt).date()
        except ValueError:
            pass
    raise ApiError(f"Fecha inválida: '{s}' (usar aaaa-mm-dd o dd/mm/aaaa)")


def dmy(iso):
    return date.fromisoformat(iso).strftime("%d/%m/%Y")


def r(x, nd=1):
    return round(float(x), nd)


def obj(payload):
    if not isinstance(payload, dict):
        raise ApiError("Datos inválidos: se esperaba un objeto JSON en 'datos'")
    return payload


def text(d, key, default=None):
    """String field; with no default it is required and must not be blank."""
    v = d.get(key)
    if v is None or (isinstance(v, str) and not v.strip() and default is None):
        if default is None:
            raise ApiError(f"Falta el campo '{key}'")
        return default
    if not isinstance(v, str):
        raise ApiError(f"El campo '{key}' debe ser texto")
    return v.strip()


def num(d, key, default=None, minimum=None, integer=False):
    v = d.get(key, default)
    if v is None:
        raise ApiError(f"Falta el campo '{key}'")
    if isinstance(v, bool) or not isinstance(v, (int, float)):
        raise ApiError(f"El campo '{key}' debe ser numérico")
    if integer:
        if v != int(v):
            raise ApiError(f"El campo '{key}' debe ser entero")
        v = int(v)
    if minimum is not None and v < minimum:
        raise ApiError(f"El campo '{key}' debe ser mayor o igual a {minimum}")
    return v


def fecha(d, key, hoy):
    """Optional date field: blank or absent means today."""
    v = d.get(key)
    if v is None or (isinstance(v, str) and not v.strip()):
        return hoy
    return parse_fecha(v)


# ---------------------------------------------------------------- the ranch
class Ranch:
    def __init__(self, seed, hoy=None):
        hoy = hoy or date.today()
        back = lambda rec, k: (hoy - timedelta(days=int(rec.pop(k)))).isoformat() if k in rec else ""
        seed = copy.deepcopy(seed)
        self.config = seed.get("config", {})
        self.potreros, self.lotes = [], []
        for p in seed["potreros"]:
            p.setdefault("fechaUltimaSalida", back(p, "haceDiasSalida"))
            p.update(estado=DESCANSO, loteActual="", fechaUltimoIngreso=p.get("fechaUltimoIngreso", ""))
            p.setdefault("ultimoRemanente", "Óptimo (>25 cm)")
            self.potreros.append(p)
        for l in seed["lotes"]:
            l.setdefault("fechaIngreso", back(l, "haceDiasIngreso") or hoy.isoformat())
            l.setdefault("fechaUltimoPesaje", back(l, "haceDiasPesaje"))
            l.setdefault("sexo", self._sexo_por_categoria(l["categoria"]))
            p = self.potrero(l["potrero"])
            if p["loteActual"]:
                raise ValueError(f"seed: {p['id']} holds two lots")
            p.update(estado=OCUPADO, loteActual=l["id"], fechaUltimoIngreso=l["fechaIngreso"])
            self.lotes.append(l)
        self.lluvias, self.movimientos, self.eventos, self.pesajes = [], [], [], []
        for key, prefix in (("lluvias", None), ("movimientos", "M"), ("eventos", "E"), ("pesajes", "W")):
            for rec in seed.get(key, []):
                rec.setdefault("fecha", back(rec, "haceDias") or hoy.isoformat())
                if key == "eventos":
                    rec = {"cantidad": 0, "detalle": "", "costoEstimadoGs": 0, "observaciones": "", **rec}
                self._append(key, prefix, rec)

    # -- lookup
    def _append(self, key, prefix, rec):
        lst = getattr(self, key)
        if prefix:
            rec = {"id": f"{prefix}{len(lst) + 1:03d}", **rec}
        lst.append(rec)
        return rec

    @staticmethod
    def _sexo_por_categoria(cat):
        t = norm(cat)
        hembra = any(k in t for k in CLAVES_HEMBRA)
        macho = any(k in t for k in CLAVES_MACHO)
        return "Hembra" if hembra and not macho else "Macho" if macho and not hembra else "Mixto"

    def lote(self, ref):
        for l in self.lotes:
            if norm(l["id"]) == norm(ref):
                return l
        raise ApiError(f"Lote desconocido: '{ref}'")

    def potrero(self, ref):
        """By id or name; also 'Potrero <name>' / 'Parcela <id>' as the app labels them."""
        want = norm(ref)
        for prefix in ("potrero ", "parcela "):
            if want.startswith(prefix) and len(want) > len(prefix):
                want = want[len(prefix):]
        for p in self.potreros:
            if want in (norm(p["id"]), norm(p["nombre"])):
                return p
        raise ApiError(f"Potrero desconocido: '{ref}'")

    def potrero_o_none(self, ref):
        try:
            return self.potrero(ref) if ref else None
        except ApiError:
            return None

    # -- derived figures
    def dias_en_potrero(self, l, hoy):
        return max(0, (hoy - date.fromisoformat(l["fechaIngreso"])).days)

    def dias_descanso(self, p, hoy):
        if p["loteActual"] or not p["fechaUltimaSalida"]:
            return 0
        return max(0, (hoy - date.fromisoformat(p["fechaUltimaSalida"])).days)

    def ciclo(self, l):
        p = self.potrero_o_none(l["potrero"])
        return int(p["cicloDias"]) if p else 0

    def estado_lote(self, l, hoy):
        dias, ciclo = self.dias_en_potrero(l, hoy), self.ciclo(l)
        if dias >= ciclo:
            return "ROTAR"
        return "PRÓXIMA A ROTAR" if dias >= ciclo - 1 and dias > 0 else "EN PASTOREO"

    def ua(self, l):
        return l["cabezas"] * l["pesoPromedioKg"] / float(self.config.get("pesoUAKg", 450))

    def libres(self, hoy):
        """Free paddocks, most rested first."""
        libres = [p for p in self.potreros if not p["loteActual"]]
        return sorted(libres, key=lambda p: (-self.dias_descanso(p, hoy), p["id"]))

    def plan_rotacion(self, hoy):
        """[(lot, suggested free paddock or None)] for every lot due to rotate."""
        vencidos = [l for l in self.lotes if self.estado_lote(l, hoy) == "ROTAR"]
        vencidos.sort(key=lambda l: (-self.dias_en_potrero(l, hoy), l["id"]))
        libres = self.libres(hoy)
        return [(l, libres.pop(0) if libres else None) for l in vencidos]

    def lluvia_30d(self, hoy, potrero=None):
        total = 0.0
        for ll in self.lluvias:
            if not 0 <= (hoy - date.fromisoformat(ll["fecha"])).days < 30:
                continue
            donde = self.potrero_o_none(ll["potrero"])
            if potrero is None or donde is None or donde is potrero:  # general gauges count for all
                total += ll["milimetros"]
        return r(total)

    def cabezas_evento(self, tipos, hoy, desde_dias=None, mismo_mes=False):
        n = 0
        for e in self.eventos:
            f = date.fromisoformat(e["fecha"])
            if e["tipo"] not in tipos or f > hoy:
                continue
            if desde_dias is not None and (hoy - f).days >= desde_dias:
                continue
            if mismo_mes and (f.year, f.month) != (hoy.year, hoy.month):
                continue
            n += int(e["cantidad"])
        return n

    # -- the one place where a lot changes paddock
    def mover(self, hoy, lote_ref, destino_ref, origen_ref="", fecha_salida=None, fecha_entrada=None,
              cabezas=None, nuevo_total=None, motivo="Rotación de potrero", altura_entrada="",
              altura_salida="", obs="", usuario="", extra=None):
        l, dest = self.lote(lote_ref), self.potrero(destino_ref)
        if origen_ref and self.potrero(origen_ref)["id"] != l["potrero"]:
            raise ApiError(f"El lote {l['id']} no está en {origen_ref} (está en {l['potrero']})")
        if dest["id"] == l["potrero"]:
            raise ApiError(f"El lote {l['id']} ya está en {dest['id']}")
        if dest["loteActual"]:
            raise ApiError(f"El potrero {dest['id']} está ocupado por el lote {dest['loteActual']}")
        salida = fecha_salida or hoy
        entrada = fecha_entrada or salida
        if entrada < salida:
            raise ApiError(f"La fecha de entrada ({entrada}) es anterior a la de salida ({salida})")
        origen = self.potrero_o_none(l["potrero"])
        if origen:
            origen.update(estado=DESCANSO, loteActual="", fechaUltimaSalida=salida.isoformat())
            if altura_salida:
                origen["ultimoRemanente"] = altura_salida
        dest.update(estado=OCUPADO, loteActual=l["id"], fechaUltimoIngreso=entrada.isoformat())
        antes = l["cabezas"]
        if nuevo_total is not None:
            l["cabezas"] = nuevo_total
        l.update(potrero=dest["id"], fechaIngreso=entrada.isoformat())
        return self._append("movimientos", "M", {
            "fecha": entrada.isoformat(), "lote": l["id"], "origen": origen["id"] if origen else "",
            "destino": dest["id"], "cabezasAntes": antes,
            "cabezas": cabezas if cabezas is not None else l["cabezas"],
            "alturaEntrada": altura_entrada, "alturaSalida": altura_salida, "motivo": motivo,
            "observaciones": obs, "usuario": usuario, **(extra or {})})

    # ============================================================ actions
    def a_ping(self, d, hoy):
        return f"pong - conexión OK ({self.config.get('establecimiento', 'stand-in')})"

    def a___estado(self, d, hoy):
        return {"hoy": hoy.isoformat(), "config": self.config, "potreros": self.potreros,
                "lotes": self.lotes, "lluvias": self.lluvias, "movimientos": self.movimientos,
                "eventos": self.eventos, "pesajes": self.pesajes}

    # ---------------------------------------------------------------- V2
    def a_getDashboardData(self, d, hoy):
        objetivo = float(self.config.get("descansoObjetivoDias", 35))
        potreros = []
        for p in self.potreros:
            ocupado = bool(p["loteActual"])
            l = self.lote(p["loteActual"]) if ocupado else None
            desc = self.dias_descanso(p, hoy)
            potreros.append({
                "id": p["id"], "nombre": p["nombre"], "superficieHa": p["superficieHa"],
                "pastura": p["pastura"], "parcelas": p["parcelas"], "cicloDias": p["cicloDias"],
                "estado": p["estado"], "loteActual": p["loteActual"],
                "fechaUltimoIngreso": p["fechaUltimoIngreso"], "fechaUltimaSalida": p["fechaUltimaSalida"],
                "diasOcupacion": self.dias_en_potrero(l, hoy) if l else 0,
                "diasDescanso": desc,
                "porcentajeDescanso": 0 if ocupado else min(100, int(round(100 * desc / objetivo))),
                "ultimoRemanente": p["ultimoRemanente"], "lluviaAcumMm": self.lluvia_30d(hoy, p)})
        lotes = []
        for l in self.lotes:
            p = self.potrero_o_none(l["potrero"])
            lotes.append({
                "id": l["id"], "categoria": l["categoria"], "cabezas": l["cabezas"],
                "pesoInicialKg": l["pesoInicialKg"], "pesoPromedioActual": l["pesoPromedioKg"],
                "pesoTotalKg": r(l["cabezas"] * l["pesoPromedioKg"]), "uaTotales": r(self.ua(l), 2),
                "fechaUltimoPesaje": l["fechaUltimoPesaje"], "gdpActualKgDia": l["gdpKgDia"],
                "potreroActual": l["potrero"],
                "cargaInstantaneaUaHa": r(self.ua(l) / p["superficieHa"], 2) if p else 0.0})
        recs = []
        for l, sug in self.plan_rotacion(hoy):
            dias, ciclo = self.dias_en_potrero(l, hoy), self.ciclo(l)
            datos = {"lote": l["id"], "origen": l["potrero"], "cabezas": l["cabezas"]}
            if sug:
                datos["destino"] = sug["id"]
                detalle = f"Sugerido: {sug['id']} ({self.dias_descanso(sug, hoy)} días de descanso)."
            else:
                detalle = "No hay potreros libres para recibirlo."
            recs.append({
                "id": f"REC-{l['id']}", "severidad": "CRITICO" if dias >= ciclo + 2 else "ADVERTENCIA",
                "titulo": f"Rotar {l['id']} ({l['categoria']})",
                "mensaje": f"{dias} días en {l['potrero']} (ciclo meta {ciclo} d). {detalle}",
                "potrero_ref": l["potrero"], "potrero_sugerido": sug["id"] if sug else None,
                "lote_ref": l["id"], "accion_tipo": "ROTAR", "accion_datos": datos})
        movs = sorted(self.movimientos, key=lambda m: (m["fecha"], m["id"]), reverse=True)[:10]
        total_ha = sum(p["superficieHa"] for p in self.potreros)
        cabezas = sum(l["cabezas"] for l in self.lotes)
        prod = sum(l["cabezas"] * l["gdpKgDia"] for l in self.lotes)
        ua = sum(self.ua(l) for l in self.lotes)
        ocupados = sum(1 for p in self.potreros if p["loteActual"])
        kpis = {
            "cabezasTotales": cabezas, "uaTotales": r(ua, 2),
            "cargaGlobalUaHa": r(ua / total_ha, 2) if total_ha else 0.0,
            "gdpPromedioKgDia": r(prod / cabezas, 3) if cabezas else 0.0,
            "produccionCarneKgDia": r(prod), "produccionMensualKgHa": r(prod * 30 / total_ha, 2) if total_ha else 0.0,
            "lluviaUltimos30dMm": self.lluvia_30d(hoy), "potrerosTotal": len(self.potreros),
            "potrerosOcupados": ocupados, "potrerosDescanso": len(self.potreros) - ocupados}
        return {
            "config": self.config, "potreros": potreros, "lotes": lotes, "kpis": kpis,
            "recomendaciones": recs, "clima": self.clima(hoy),
            "movimientos": [{k: m.get(k, "") for k in ("id", "fecha", "lote", "origen", "destino", "cabezas",
                                               "alturaEntrada", "alturaSalida", "observaciones")}
                            for m in movs],
            "balanceRodeo": {
                "nacimientosMes": self.cabezas_evento({"Alta - Nacimiento"}, hoy, mismo_mes=True),
                "mortandadMes": self.cabezas_evento({"Baja - Mortandad", "Baja"}, hoy, mismo_mes=True),
                "faltantesMes": self.cabezas_evento({"Baja - Faltante"}, hoy, mismo_mes=True)},
            "timestamp": datetime.now().isoformat(timespec="seconds")}

    def clima(self, hoy):
        pasadas = [ll for ll in self.lluvias if date.fromisoformat(ll["fecha"]) <= hoy]
        ultima = max(pasadas, key=lambda ll: ll["fecha"], default=None)
        mes = sum(ll["milimetros"] for ll in pasadas if ll["fecha"][:7] == hoy.isoformat()[:7])
        dias_lluvia_7 = {ll["fecha"] for ll in pasadas if (hoy - date.fromisoformat(ll["fecha"])).days < 7}
        hace = (hoy - date.fromisoformat(ultima["fecha"])).days if ultima else None
        if hace is not None and hace <= 1:
            cond = "Lluvioso"
        elif dias_lluvia_7:
            cond = "Parcialmente nublado"
        else:
            cond = "Despejado"
        cond += (f" · última lluvia {r(ultima['milimetros'])} mm hace {hace} d" if ultima else
                 " · sin lluvias registradas") + f" · {r(mes)} mm en el mes"
        fresco = 3 if hace is not None and hace <= 1 else 0
        return {"ubicacion": self.config.get("ubicacion", ""),
                "tempMax": int(self.config.get("temperaturaMax", 32)) - fresco,
                "tempMin": int(self.config.get("temperaturaMin", 20)) - fresco,
                "probLluvia": min(90, 10 + 15 * len(dias_lluvia_7)), "condicion": cond}

    def a_registrarMovimiento(self, d, hoy):
        d = obj(d)
        cab = num(d, "cabezas", integer=True, minimum=0)
        m = self.mover(hoy, text(d, "idLote"), text(d, "potreroDestino"), origen_ref=text(d, "potreroOrigen"),
                       cabezas=cab, altura_entrada=text(d, "alturaEntradaCm", ""),
                       altura_salida=text(d, "alturaSalidaCm", ""), obs=text(d, "observaciones", ""),
                       usuario=text(d, "usuarioApp", ""))
        return {"mensaje": f"Rotación registrada: {m['lote']} {m['origen']} → {m['destino']} ({cab} cab.)",
                "movimiento": m}

    def a_registrarPesaje(self, d, hoy):
        d = obj(d)
        l = self.lote(text(d, "idLote"))
        muestra = num(d, "cabezasMuestreadas", integer=True, minimum=1)
        peso = num(d, "pesoPromedioKg")
        if peso <= 0:
            raise ApiError("El peso promedio debe ser mayor a 0 kg")
        if muestra > l["cabezas"]:
            raise ApiError(f"Se muestrearon {muestra} cabezas pero el lote {l['id']} tiene {l['cabezas']}")
        f = fecha(d, "fecha", hoy)
        antes, gdp = l["pesoPromedioKg"], l["gdpKgDia"]
        if l["fechaUltimoPesaje"]:
            dias = (f - date.fromisoformat(l["fechaUltimoPesaje"])).days
            if dias < 0:
                raise ApiError(f"La fecha es anterior al último pesaje ({l['fechaUltimoPesaje']})")
            if dias > 0:
                gdp = round((peso - antes) / dias, 3)
        l.update(pesoPromedioKg=float(peso), gdpKgDia=gdp, fechaUltimoPesaje=f.isoformat())
        w = self._append("pesajes", "W", {"fecha": f.isoformat(), "lote": l["id"], "cabezasMuestreadas": muestra,
                                          "pesoAnteriorKg": antes, "pesoPromedioKg": float(peso), "gdpKgDia": gdp,
                                          "observaciones": text(d, "observaciones", "")})
        return {"mensaje": f"Pesaje registrado: {l['id']} {antes} → {peso} kg, GDP {gdp} kg/día", "pesaje": w}

    def a_registrarLluvia(self, d, hoy):
        d = obj(d)
        if "milimetrosMm" in d:        # V2: LluviaRequestV2 (no paddock: the ranch's main gauge)
            mm, donde = num(d, "milimetrosMm"), "Casco Central"
        else:                          # V1: RegistrarLluviaRequest
            mm, donde = num(d, "milimetros"), text(d, "potrero", "Casco Central") or "Casco Central"
        if mm <= 0:
            raise ApiError("Los milímetros deben ser mayores a 0")
        ll = self._append("lluvias", None, {"fecha": fecha(d, "fecha", hoy).isoformat(), "milimetros": float(mm),
                                            "potrero": donde, "observaciones": text(d, "observaciones", "")})
        return {"mensaje": f"Lluvia de {r(mm)} mm registrada ({donde}, {ll['fecha']})", "lluvia": ll}

    def a_registrarEvento(self, d, hoy):
        d = obj(d)
        tipos = {norm(t): t for t in TIPOS_EVENTO}
        tipo = tipos.get(norm(text(d, "tipoEvento")))
        if tipo is None:
            raise ApiError(f"Tipo de evento desconocido: '{d['tipoEvento']}'. Válidos: {', '.join(TIPOS_EVENTO)}")
        lote_id, pot_id = text(d, "idLote", ""), text(d, "idPotrero", "")
        l = self.lote(lote_id) if lote_id else None
        p = self.potrero(pot_id) if pot_id else None
        cant = num(d, "cantidadBajas", 0, integer=True, minimum=0)
        if tipo in ("Sanidad", "Suplementación"):
            if l is None and p is None:
                raise ApiError("Indicá el lote o el potrero del evento")
            if not text(d, "detalle", ""):
                raise ApiError("Falta el detalle del evento")
            cambio = 0
        else:
            if l is None:
                raise ApiError(f"El evento '{tipo}' necesita un lote (idLote)")
            if tipo == "Alta - Nacimiento":
                if l["sexo"] != "Hembra":
                    raise ApiError(f"Los nacimientos solo se asignan a lotes de hembras; {l['id']} es '{l['categoria']}'")
                cant = cambio = 1
            elif cant < 1:
                raise ApiError("cantidadBajas debe ser al menos 1")
            elif tipo == "Alta - Excedente":
                cambio = cant
            elif cant > l["cabezas"]:
                raise ApiError(f"El lote {l['id']} tiene {l['cabezas']} cabezas; no se pueden dar de baja {cant}")
            else:
                cambio = -cant
        antes = l["cabezas"] if l else None
        if l:
            l["cabezas"] += cambio
        ev = {"fecha": fecha(d, "fecha", hoy).isoformat(), "tipo": tipo, "lote": l["id"] if l else "",
              "potrero": p["id"] if p else (l["potrero"] if l else ""), "cantidad": cant,
              "detalle": text(d, "detalle", ""), "costoEstimadoGs": num(d, "costoEstimadoGs", 0, minimum=0),
              "observaciones": text(d, "observaciones", "")}
        if tipo == "Alta - Nacimiento":
            ev.update(caravana=text(d, "caravana", ""), sexo=text(d, "sexo", "Macho") or "Macho",
                      caravanaMadre=text(d, "caravanaMadre", ""), pesoNacimiento=num(d, "pesoNacimiento", 0, minimum=0))
        ev = self._append("eventos", "E", ev)
        cambio_txt = f" ({l['id']}: {antes} → {l['cabezas']} cab.)" if l and cambio else ""
        return {"mensaje": f"Evento '{tipo}' registrado{cambio_txt}", "evento": ev}

    # ---------------------------------------------------------------- V1
    def a_obtenerResumen(self, d, hoy):
        rend = float(self.config.get("rendimientoGancho", 0.55))
        kilos = sum(l["cabezas"] * l["pesoPromedioKg"] for l in self.lotes)
        sup = sum(p["superficieHa"] for p in self.potreros)
        cabezas = sum(l["cabezas"] for l in self.lotes)
        libres = self.libres(hoy)
        cats = {}
        for l in self.lotes:
            c = cats.setdefault(l["categoria"], {"cat": l["categoria"], "cabezas": 0, "kilos": 0.0, "lotes": 0})
            c["cabezas"] += l["cabezas"]
            c["kilos"] = r(c["kilos"] + l["cabezas"] * l["pesoPromedioKg"])
            c["lotes"] += 1
        movs = sorted(self.movimientos, key=lambda m: (m["fecha"], m["id"]), reverse=True)[:20]
        kpis = {
            "cabezas": cabezas, "kilos": r(kilos), "superficie": r(sup), "carga": r(sum(map(self.ua, self.lotes)) / sup, 2),
            "kgHa": r(kilos / sup), "parcelas": len(self.potreros), "ocupadas": len(self.potreros) - len(libres),
            "aRotar": len(self.plan_rotacion(hoy)),
            "descansoProm": r(sum(self.dias_descanso(p, hoy) for p in libres) / len(libres)) if libres else 0.0,
            "nacimientos": self.cabezas_evento({"Alta - Nacimiento"}, hoy),
            "mortandad": self.cabezas_evento({"Baja - Mortandad", "Baja"}, hoy),
            "nacimientos30": self.cabezas_evento({"Alta - Nacimiento"}, hoy, desde_dias=30),
            "mortandad30": self.cabezas_evento({"Baja - Mortandad", "Baja"}, hoy, desde_dias=30),
            # Whole numbers on purpose: they decode whether the Kotlin field is Int or Double.
            "stockTotal": cabezas, "valorTotal": int(round(kilos * float(self.config.get("precioKgPie", 0)))),
            "kilosGancho": int(round(kilos * rend)), "kilosPie": int(round(kilos)),
            "totalAnimales": cabezas, "totalLotes": len(self.lotes)}
        return {
            "kpis": kpis, "categorias": list(cats.values()),
            "lotes": [{"lote": l["id"], "cat": l["categoria"], "cant": l["cabezas"], "peso": l["pesoPromedioKg"],
                       "ubic": l["potrero"], "estado": self.estado_lote(l, hoy)} for l in self.lotes],
            "movimientos": [{"fecha": dmy(m["fecha"]), "lote": m["lote"], "antes": m["cabezasAntes"],
                             "nuevo": m["cabezas"], "motivo": m["motivo"], "sinc": True} for m in movs],
            "totalAnimales": cabezas}

    def a_obtenerPlan(self, d, hoy):
        plan = []
        for l, sug in self.plan_rotacion(hoy):
            plan.append({"lote": l["id"], "animales": l["cabezas"], "cat": l["categoria"],
                         "desde": dmy(l["fechaIngreso"]), "potrero": l["potrero"],
                         "dias": self.dias_en_potrero(l, hoy), "destino": sug["id"] if sug else "",
                         "aviso": "ROTAR", "peso": l["pesoPromedioKg"]})
        return plan

    def a_ejecutarPlan(self, d, hoy):
        if not isinstance(d, list):
            raise ApiError("Datos inválidos: se esperaba una lista de {lote, destino}")
        hechos, errores = 0, []
        for item in d:
            try:
                item = obj(item)
                self.mover(hoy, text(item, "lote"), text(item, "destino"), motivo="Plan de rotación")
                hechos += 1
            except ApiError as e:
                errores.append(f"{item.get('lote', '?') if isinstance(item, dict) else '?'}: {e}")
        return {"ok": hechos, "errores": errores}

    def a_obtenerDatosMover(self, d, hoy):
        sugeridos = {l["id"]: sug["id"] for l, sug in self.plan_rotacion(hoy) if sug}
        objetivo = float(self.config.get("descansoObjetivoDias", 35))
        return {
            "hoy": hoy.strftime("%d/%m/%Y"),
            "lotes": [{"lote": l["id"], "cat": l["categoria"], "cant": l["cabezas"], "peso": l["pesoPromedioKg"],
                       "ubic": l["potrero"], "dias": self.dias_en_potrero(l, hoy),
                       "estado": self.estado_lote(l, hoy), "sugerida": sugeridos.get(l["id"], "")}
                      for l in self.lotes],
            "destinos": [{"id": p["id"], "potrero": p["nombre"], "descanso": self.dias_descanso(p, hoy),
                          "estado": "LISTA" if self.dias_descanso(p, hoy) >= objetivo else "EN DESCANSO"}
                         for p in self.libres(hoy)],
            "motivos": list(self.config.get("motivos", []))}

    def a_moverLote(self, d, hoy):
        d = obj(d)
        recuento = None if d.get("recuentoReal") is None else num(d, "recuentoReal", integer=True, minimum=0)
        entrada = fecha(d, "fechaEntrada" if text(d, "fechaEntrada", "") else "fecha", None)
        salida = fecha(d, "fechaSalida", entrada or hoy)
        tipo_faltante = text(d, "tipoFaltante", "")
        extra = {k: d[k] for k in ("pesoMedio", "tipoFaltante", "causaMortandad", "explic", "stock") if d.get(k) is not None}
        m = self.mover(hoy, text(d, "lote"), text(d, "destino"), origen_ref=text(d, "origenAnterior", ""),
                       fecha_salida=salida, fecha_entrada=entrada, nuevo_total=recuento,
                       motivo=text(d, "motivo", "") or "Rotación de potrero", obs=text(d, "obs", ""), extra=extra)
        if tipo_faltante == "mortandad" and m["cabezas"] < m["cabezasAntes"]:
            self._append("eventos", "E", {
                "fecha": entrada.isoformat(), "tipo": "Baja - Mortandad", "lote": m["lote"], "potrero": m["origen"],
                "cantidad": m["cabezasAntes"] - m["cabezas"], "detalle": text(d, "causaMortandad", ""),
                "costoEstimadoGs": 0, "observaciones": f"Detectada al mover ({m['id']})"})
        return {"mensaje": f"Lote {m['lote']} movido de {m['origen']} a {m['destino']} "
                           f"({m['cabezasAntes']} → {m['cabezas']} cab.)", "movimiento": m}

    def a_editarLluvia(self, d, hoy):
        d = obj(d)
        f0, mm0 = parse_fecha(text(d, "fechaOriginal")), num(d, "milimetrosOriginal")
        donde0 = norm(text(d, "potreroOriginal", ""))
        mm = num(d, "milimetros")
        if mm <= 0:
            raise ApiError("Los milímetros deben ser mayores a 0")
        for ll in self.lluvias:
            if ll["fecha"] == f0.isoformat() and abs(ll["milimetros"] - mm0) < 0.01 and norm(ll["potrero"]) == donde0:
                ll.update(fecha=parse_fecha(text(d, "fecha")).isoformat(), milimetros=float(mm),
                          potrero=text(d, "potrero", "") or ll["potrero"],
                          observaciones=text(d, "observaciones", ""))
                return {"mensaje": f"Registro de lluvia actualizado ({ll['fecha']}, {r(mm)} mm)", "lluvia": ll}
        raise ApiError(f"No se encontró la lluvia del {text(d, 'fechaOriginal')} ({mm0} mm, {d.get('potreroOriginal')})")

    def a_obtenerLluvias(self, d, hoy):
        orden = sorted(self.lluvias, key=lambda ll: ll["fecha"], reverse=True)
        return [{"fecha": dmy(ll["fecha"]), "milimetros": ll["milimetros"], "potrero": ll["potrero"],
                 "observaciones": ll["observaciones"], "sinc": True} for ll in orden]


# ---------------------------------------------------------------- HTTP
class Handler(BaseHTTPRequestHandler):
    server_version = "Apps-Script-stand-in/1.0"

    def _send(self, status, payload):
        body = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def _es_exec(self):
        return self.path.split("?", 1)[0].rstrip("/").endswith("/exec")

    def do_GET(self):
        if not self._es_exec():
            return self._send(404, {"ok": False, "error": "No encontrado"})
        self._send(405, {"ok": False, "error": "Usar POST con un cuerpo JSON"})

    def do_POST(self):
        if not self._es_exec():
            return self._send(404, {"ok": False, "error": "No encontrado (la URL debe terminar en /exec)"})
        raw = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            body = json.loads(raw.decode("utf-8") or "null")
        except (UnicodeDecodeError, json.JSONDecodeError):
            return self._send(200, {"ok": False, "error": "El cuerpo no es JSON válido"})
        self._send(200, self.server.atender(body))

    def log_message(self, fmt, *args):
        if self.server.verbose:
            sys.stderr.write("%s - %s\n" % (self.address_string(), fmt % args))


class Server(ThreadingHTTPServer):
    daemon_threads = True

    def __init__(self, port, token, ranch, verbose=False):
        super().__init__(("127.0.0.1", port), Handler)
        self.token, self.ranch, self.verbose = token, ranch, verbose
        self.lock = threading.Lock()

    def atender(self, body):
        if not isinstance(body, dict):
            return {"ok": False, "error": "El cuerpo debe ser un objeto JSON"}
        token = body.get("token") if body.get("token") is not None else body.get("pin")
        if token is None or str(token) != self.token:
            return {"ok": False, "error": "Token/PIN inválido"}
        accion = body.get("accion") or body.get("action")
        metodo = getattr(self.ranch, f"a_{accion}", None) if isinstance(accion, str) else None
        if metodo is None:
            return {"ok": False, "error": f"Acción desconocida: '{accion}'"}
        datos = body.get("datos") if body.get("datos") is not None else body.get("data")
        try:
            with self.lock:
                # Serialise inside the lock so __estado is a consistent snapshot.
                return json.loads(json.dumps({"ok": True, "resultado": metodo(datos, date.today())}))
        except ApiError as e:
            return {"ok": False, "error": str(e)}
        except Exception as e:  # a bug here must not look like a network failure to the app
            return {"ok": False, "error": f"Error interno del stand-in: {type(e).__name__}: {e}"}


def main(argv=None):
    ap = argparse.ArgumentParser(description="Stand-in for the ranch's Apps Script web app (not the real server)")
    ap.add_argument("--port", type=int, default=8765, help="0 picks a free port")
    ap.add_argument("--token", default="4567")
    ap.add_argument("--seed", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "seed.json"))
    ap.add_argument("--verbose", action="store_true", help="log each request to stderr")
    args = ap.parse_args(argv)
    with open(args.seed, encoding="utf-8") as fh:
        ranch = Ranch(json.load(fh))
    srv = Server(args.port, args.token, ranch, args.verbose)
    print(f"listening on 127.0.0.1:{srv.server_address[1]}", flush=True)
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
