INSERT INTO Templates (name, body, number) VALUES ('Avast siren', 'SIREN ON', '');
INSERT INTO Templates (name, body, number) VALUES ('Avast locate', 'LOCATE', '');
INSERT INTO Templates (name, body, number) VALUES ('Avast lock', 'LOCK', '');
