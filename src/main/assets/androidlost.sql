INSERT INTO Templates (name, body, number) VALUES ('AndroidLost alarm', 'androidlost alarm', '');
INSERT INTO Templates (name, body, number) VALUES ('AndroidLost locate', 'androidlost gps', '');
INSERT INTO Templates (name, body, number) VALUES ('AndroidLost lock', 'androidlost lock', '');
