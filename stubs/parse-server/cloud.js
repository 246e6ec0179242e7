// Cloud code for the parse-server stand-in of the app's hosted Parse backend. Hosted Parse (MongoDB)
// matched whereEqualTo on an array field by membership, and whereNotEqualTo on an array field also
// matched rows without the field; parse-server's Postgres adapter does neither, so these beforeFind
// triggers rewrite the two sync queries the app sends to give them the hosted meaning.

// Transactions: {"dirtybit": "1"} (dirtybit is an array) -> {"dirtybit": {"$all": ["1"]}}.
Parse.Cloud.beforeFind('Transactions', req => {
  const json = req.query.toJSON();
  const where = json.where || {};
  if (typeof where.dirtybit !== 'string') return;
  where.dirtybit = { $all: [where.dirtybit] };
  return Parse.Query.fromJSON('Transactions', { ...json, where });
});

// Deletions: {"devices": {"$ne": id}} -> rows whose devices array lacks id, or that have no devices.
Parse.Cloud.beforeFind('Deletions', async req => {
  const json = req.query.toJSON();
  const where = json.where || {};
  const cond = where.devices;
  if (!cond || typeof cond !== 'object' || typeof cond.$ne !== 'string' || Object.keys(cond).length !== 1) return;
  delete where.devices;
  // Postgres turns $ne on an array field into NOT array_contains(...), which is NULL for a missing field.
  // While no row has the field yet (its column may not even exist), every row matches: drop the condition.
  const anyWithField = await new Parse.Query('Deletions').exists('devices').first({ useMasterKey: true });
  if (anyWithField) {
    where.$and = (where.$and || []).concat([{ $or: [{ devices: { $exists: false } }, { devices: { $ne: cond.$ne } }] }]);
  }
  return Parse.Query.fromJSON('Deletions', { ...json, where });
});
