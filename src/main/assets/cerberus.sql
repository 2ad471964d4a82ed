INSERT INTO Templates (name, body, number) VALUES ('Cerberus alarm', 'cerberus password alarm', '');
INSERT INTO Templates (name, body, number) VALUES ('Cerberus locate', 'cerberus password find', '');
INSERT INTO Templates (name, body, number) VALUES ('Cerberus lock', 'cerberus password lock', '');
