-- Sample data for sales.xml. The schema's H2 URL runs this script on each connection it opens.
DROP TABLE IF EXISTS sales;
DROP TABLE IF EXISTS product;
DROP TABLE IF EXISTS region;

CREATE TABLE product (prod_id INT PRIMARY KEY, category VARCHAR(30), prod_name VARCHAR(30));
INSERT INTO product VALUES
	(1, 'Fruit', 'Apple'),
	(2, 'Fruit', 'Pear'),
	(3, 'Drink', 'Tea'),
	(4, 'Drink', 'Coffee');

CREATE TABLE region (city_id INT PRIMARY KEY, country VARCHAR(30), city VARCHAR(30));
INSERT INTO region VALUES
	(1, 'China', 'Beijing'),
	(2, 'China', 'Shanghai'),
	(3, 'France', 'Paris'),
	(4, 'France', 'Lyon');

CREATE TABLE sales (sale_id INT PRIMARY KEY, prod_id INT, city_id INT, sale_date DATE, amount DECIMAL(12, 2));
INSERT INTO sales VALUES
	(1, 1, 1, DATE '2023-01-15', 120.00),
	(2, 2, 1, DATE '2023-02-03', 80.50),
	(3, 3, 2, DATE '2023-04-20', 45.00),
	(4, 4, 3, DATE '2023-05-11', 230.00),
	(5, 1, 4, DATE '2023-08-08', 64.25),
	(6, 3, 2, DATE '2023-11-30', 99.90),
	(7, 2, 3, DATE '2024-01-09', 150.00),
	(8, 4, 1, DATE '2024-03-14', 310.00),
	(9, 1, 2, DATE '2024-06-01', 75.00),
	(10, 3, 4, DATE '2024-07-22', 58.40),
	(11, 4, 2, DATE '2024-09-05', 190.00),
	(12, 2, 4, DATE '2024-12-18', 42.10);
