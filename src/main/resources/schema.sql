CREATE TABLE IF NOT EXISTS hak_akses (level TEXT PRIMARY KEY, permissions TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS users (id INTEGER PRIMARY KEY AUTOINCREMENT, user_id TEXT UNIQUE NOT NULL, user_name TEXT, password TEXT, level TEXT,
  row_version INTEGER DEFAULT 0, is_deleted INTEGER DEFAULT 0, is_sync INTEGER DEFAULT 0);
CREATE TABLE IF NOT EXISTS barang (kode TEXT PRIMARY KEY, nama TEXT NOT NULL, satuan TEXT, harga REAL NOT NULL DEFAULT 0, disc REAL NOT NULL DEFAULT 0);
CREATE TABLE IF NOT EXISTS barang_satuan (kode TEXT NOT NULL, satuan TEXT NOT NULL, harga REAL NOT NULL, PRIMARY KEY (kode, satuan));
CREATE TABLE IF NOT EXISTS barang_lokasi (kode TEXT NOT NULL, lokasi TEXT NOT NULL, stok REAL NOT NULL DEFAULT 0, PRIMARY KEY (kode, lokasi));
CREATE TABLE IF NOT EXISTS customer (kode TEXT PRIMARY KEY, nama TEXT NOT NULL, alamat TEXT, telp TEXT);
CREATE TABLE IF NOT EXISTS penjualan (id INTEGER PRIMARY KEY AUTOINCREMENT, no_trx TEXT NOT NULL, tanggal TEXT NOT NULL, kode_customer TEXT, nama_customer TEXT,
  total REAL, disc REAL, grand_total REAL, cash REAL, card REAL, bank TEXT, no_kartu TEXT, kembali REAL, status TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS penjualan_detail (id INTEGER PRIMARY KEY AUTOINCREMENT, penjualan_id INTEGER NOT NULL, kode TEXT, nama TEXT, satuan TEXT, lokasi TEXT,
  qty REAL, harga REAL, disc REAL, sub_total REAL);
CREATE TABLE IF NOT EXISTS void_reason (id INTEGER PRIMARY KEY, nama TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS void_log (id INTEGER PRIMARY KEY AUTOINCREMENT, no_trx TEXT, alasan TEXT, total REAL, supervisor TEXT, waktu TEXT, jenis TEXT);
INSERT OR IGNORE INTO void_reason (id, nama) VALUES (1, 'Salah input'), (2, 'Customer batal'), (3, 'Barang rusak'), (4, 'Uang kurang');
INSERT OR IGNORE INTO hak_akses (level, permissions) VALUES ('ADMIN', 'Setting,Void,Harga,Diskon');
INSERT OR IGNORE INTO users (user_id, user_name, password, level) VALUES ('admin', 'Administrator', 'admin123', 'ADMIN');
