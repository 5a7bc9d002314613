#!/usr/bin/env python3
"""Makes src/main/res/raw/addresses.db (R.raw.addresses), the local address database that
address/search2/AddressDatabaseHelper.java copies to the files directory and queries.

The schema is what LocalAddressSearch/LocalAddressSearch2/SqlWhereBuilder read:
cities(id, name), streets(id, city_id, name, upper_name),
houses(id, street_id, name, latitude, longitude), poi(id, city_id, name, upper_name, latitude, longitude).
The output file is committed; run this script again after changing the rows:
    python3 tools/make-addresses-db.py
"""
import os
import sqlite3

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
OUT = os.path.join(ROOT, 'src', 'main', 'res', 'raw', 'addresses.db')

CITIES = [(1, 'Sample City')]
STREETS = [(1, 1, 'Main Street'), (2, 1, 'Station Road'), (3, 1, 'Park Avenue')]
HOUSES = [(1, 1, '1', 55.7558, 37.6173), (2, 1, '2', 55.7561, 37.6180), (3, 1, '10', 55.7570, 37.6195),
          (4, 2, '5', 55.7540, 37.6150), (5, 3, '7', 55.7585, 37.6210)]
POI = [(1, 1, 'Railway Station', 55.7545, 37.6140), (2, 1, 'City Park', 55.7590, 37.6220)]


def main():
    os.makedirs(os.path.dirname(OUT), exist_ok=True)
    if os.path.exists(OUT):
        os.remove(OUT)
    db = sqlite3.connect(OUT)
    db.execute('PRAGMA page_size = 512')  # smallest page size keeps the committed file small
    db.executescript('''
        CREATE TABLE android_metadata (locale TEXT);
        CREATE TABLE cities (id INTEGER PRIMARY KEY, name TEXT NOT NULL);
        CREATE TABLE streets (id INTEGER PRIMARY KEY, city_id INTEGER NOT NULL REFERENCES cities(id),
                              name TEXT NOT NULL, upper_name TEXT NOT NULL);
        CREATE TABLE houses (id INTEGER PRIMARY KEY, street_id INTEGER NOT NULL REFERENCES streets(id),
                             name TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL);
        CREATE TABLE poi (id INTEGER PRIMARY KEY, city_id INTEGER NOT NULL REFERENCES cities(id),
                          name TEXT NOT NULL, upper_name TEXT NOT NULL, latitude REAL NOT NULL, longitude REAL NOT NULL);
    ''')
    db.execute('INSERT INTO android_metadata VALUES (?)', ('en_US',))
    db.executemany('INSERT INTO cities VALUES (?, ?)', CITIES)
    db.executemany('INSERT INTO streets VALUES (?, ?, ?, ?)', [(i, c, n, n.upper()) for i, c, n in STREETS])
    db.executemany('INSERT INTO houses VALUES (?, ?, ?, ?, ?)', HOUSES)
    db.executemany('INSERT INTO poi VALUES (?, ?, ?, ?, ?, ?)', [(i, c, n, n.upper(), la, lo) for i, c, n, la, lo in POI])
    db.commit()
    db.execute('VACUUM')
    db.close()
    print('wrote', os.path.relpath(OUT, ROOT), os.path.getsize(OUT), 'bytes')


if __name__ == '__main__':
    main()
