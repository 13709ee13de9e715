-- Data for weeks.xml: three days of one week (Tuesday to Thursday) and a day of the next week.
DROP TABLE IF EXISTS visits;
CREATE TABLE visits (visit_id INT PRIMARY KEY, visit_date DATE, amount DECIMAL(12, 2));
INSERT INTO visits VALUES
	(1, DATE '2024-03-12', 10.00),
	(2, DATE '2024-03-13', 20.00),
	(3, DATE '2024-03-14', 30.00),
	(4, DATE '2024-03-20', 40.00);
