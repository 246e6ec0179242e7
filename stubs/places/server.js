// Stand-in for the Google Places "search" endpoint: answers ?location=lat,lng&radius=m (sensor and key
// are ignored) with the places of places.json within radius metres, in the Places JSON shape.
const http = require('http');
const path = require('path');
const places = require(path.join(__dirname, 'places.json'));

const port = Number(process.argv[2] || process.env.PORT || 1338);

function metres(lat1, lng1, lat2, lng2) {
  const rad = Math.PI / 180;
  const a = Math.sin((lat2 - lat1) * rad / 2) ** 2 +
    Math.cos(lat1 * rad) * Math.cos(lat2 * rad) * Math.sin((lng2 - lng1) * rad / 2) ** 2;
  return 2 * 6371000 * Math.asin(Math.min(1, Math.sqrt(a)));
}

function send(res, code, body) {
  res.writeHead(code, { 'Content-Type': 'application/json; charset=utf-8' });
  res.end(JSON.stringify(body));
}

http.createServer((req, res) => {
  const q = new URL(req.url, 'http://localhost').searchParams;
  const loc = (q.get('location') || '').split(',');
  const lat = Number(loc[0]);
  const lng = Number(loc[1]);
  const radius = Number(q.get('radius'));
  if (loc.length !== 2 || loc[0].trim() === '' || loc[1].trim() === '' || q.get('radius') === null ||
      q.get('radius').trim() === '' || !isFinite(lat) || !isFinite(lng) || !isFinite(radius)) {
    return send(res, 400, { status: 'INVALID_REQUEST', results: [] });
  }
  const results = places
    .filter(p => metres(lat, lng, p.lat, p.lng) <= radius)
    .map(p => ({ name: p.name, geometry: { location: { lat: p.lat, lng: p.lng } }, types: p.types }));
  send(res, 200, { status: results.length ? 'OK' : 'ZERO_RESULTS', results });
}).listen(port, '127.0.0.1', () => console.log('places stand-in on http://127.0.0.1:' + port));
