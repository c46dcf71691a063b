#!/usr/bin/env python3
"""Stand-in local da API de integração (o servidor do fabricante não é acessível aqui).

Não é o servidor real: atende, em 127.0.0.1, só as rotas que o agente chama, com as
respostas montadas a partir de api_integrador.json (relido a cada requisição) e das
pastas que ele indica, caminhos relativos à pasta de onde o script é iniciado.

    python3 stubs/api_integrador.py [--porta 8089] [--config stubs/api_integrador.json]
"""
import argparse
import base64
import gzip
import hashlib
import json
import os
import secrets
import threading
import xml.etree.ElementTree as ET
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PREFIXO = "/v1/integrador/"
tokens = set()
ultimos_nsu = {}
trava = threading.Lock()


def ler_config():
    with open(CONFIG, encoding="utf-8") as f:
        return json.load(f)


def status(codigo, descricao):
    return {"status": codigo, "statusDescricao": descricao}


def guardar(config, operacao, conteudo, extensao):
    """Guarda o conteúdo em recebidos/<operacao>/<sha256>; False se já foi recebido."""
    pasta = os.path.join(config["recebidos"], operacao)
    os.makedirs(pasta, exist_ok=True)
    caminho = os.path.join(pasta, hashlib.sha256(conteudo).hexdigest() + extensao)
    with trava:
        if os.path.exists(caminho):
            return False
        with open(caminho, "wb") as f:
            f.write(conteudo)
    return True


def receber_xml(config, corpo):
    conteudo = gzip.decompress(corpo)
    try:
        ET.fromstring(conteudo)
    except ET.ParseError as e:
        return status("-5", "Documento mal formatado: %s" % e)
    if not guardar(config, "upload", conteudo, ".xml"):
        return status("6", "Documento já recebido")
    return status("1", "Documento recebido")


def receber_json(operacao):
    def receber(config, corpo):
        try:
            json.loads(corpo)
        except ValueError as e:
            return status("-5", "JSON inválido: %s" % e)
        if not guardar(config, operacao, corpo, ".json"):
            return status("3", "Arquivo já recebido")
        return status("2", "Arquivo recebido")
    return receber


def baixar(config, corpo):
    req = json.loads(corpo)
    par = (req["docEstabelecimento"], req["tipoDocumento"])
    download = config["download"]
    estabs = download["propriedades"]["estabelecimentos"]
    if not any(e["docEstabelecimento"] == par[0] and par[1] in e["tipoDocumentos"] for e in estabs):
        return 403, None
    pasta = os.path.join(download["origem"], *par)
    nomes = sorted(n for n in os.listdir(pasta) if n.lower().endswith(".xml")) if os.path.isdir(pasta) else []
    with trava:
        ultimo = ultimos_nsu.get(par, 0)
    arquivos = []
    for nsu, nome in enumerate(nomes, start=1):
        if nsu > ultimo and len(arquivos) < download["tamanhoDoLote"]:
            with open(os.path.join(pasta, nome), "rb") as f:
                xml = base64.b64encode(gzip.compress(f.read())).decode("ascii")
            arquivos.append({"nomeArquivo": nome, "nsu": nsu, "arquivoXml": xml})
    return 200, {"docEstabelecimento": par[0], "tipoDocumento": par[1],
                 "diretorio": download["diretorio"], "arquivos": arquivos}


def atualizar_nsu(config, corpo):
    req = json.loads(corpo)
    with trava:
        ultimos_nsu[(req["docEstabelecimento"], req["tipoDocumento"])] = req["ultimoNSU"]
    print("NSU atualizado: %s" % req, flush=True)
    return 200, None


ROTAS = {
    "controle-de-ativacao": lambda c, b: (200, c["controleDeAtivacao"]),
    "download/get-propriedades": lambda c, b: (200, c["download"]["propriedades"]),
    "download/download-arquivos": baixar,
    "download/atualizar-nsu": atualizar_nsu,
    "upload/get-propriedades": lambda c, b: (200, c["upload"]),
    "upload/upload-arquivo": lambda c, b: (200, receber_xml(c, b)),
    "notificacao/get-propriedades": lambda c, b: (200, c["notificacao"]),
    "notificacao/notificacao-de-erp": lambda c, b: (200, receber_json("notificacao")(c, b)),
    "emissao/get-propriedades": lambda c, b: (200, c["emissao"]),
    "emissao/emitir-manifesto": lambda c, b: (200, receber_json("emissao")(c, b)),
}


class Api(BaseHTTPRequestHandler):
    def responder(self, codigo, corpo=None):
        dados = b"" if corpo is None else json.dumps(corpo).encode("utf-8")
        self.send_response(codigo)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def do_GET(self):
        if self.path != "/v1/autenticacao":
            return self.responder(404)
        if self.headers.get("Id-Integracao") not in ler_config()["ids"]:
            return self.responder(401)
        token = secrets.token_hex(16)
        with trava:
            tokens.add(token)
        self.responder(200, {"token": token})

    def do_POST(self):
        corpo = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        rota = self.path[len(PREFIXO):] if self.path.startswith(PREFIXO) else None
        if rota != "registrar-integrador" and rota not in ROTAS:
            return self.responder(404)
        autorizacao = self.headers.get("Authorization", "")
        if not autorizacao.startswith("Bearer ") or autorizacao[7:] not in tokens:
            return self.responder(401)
        if rota == "registrar-integrador":
            cabecalhos = {h: self.headers.get(h) for h in
                          ("remote-host", "local-instalacao", "sistema-operacional", "versao")}
            print("Integrador registrado: %s" % cabecalhos, flush=True)
            return self.responder(200)
        self.responder(*ROTAS[rota](ler_config(), corpo))


if __name__ == "__main__":
    args = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    args.add_argument("--porta", type=int, default=8089)
    args.add_argument("--config", default=os.path.join(os.path.dirname(os.path.abspath(__file__)), "api_integrador.json"))
    opcoes = args.parse_args()
    CONFIG = opcoes.config
    print("API de integração (stand-in) em http://127.0.0.1:%d" % opcoes.porta, flush=True)
    ThreadingHTTPServer(("127.0.0.1", opcoes.porta), Api).serve_forever()
