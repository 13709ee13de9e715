-- Data for budget.xml: a budget per product, for a cube linked to the sample's Sales cube.
DROP TABLE IF EXISTS budget;
DROP TABLE IF EXISTS product;

CREATE TABLE product (prod_id INT PRIMARY KEY, category VARCHAR(30), prod_name VARCHAR(30));
INSERT INTO product VALUES
	(1, 'Fruit', 'Apple'),
	(2, 'Fruit', 'Pear'),
	(3, 'Drink', 'Tea'),
	(4, 'Drink', 'Coffee');

CREATE TABLE budget (prod_id INT PRIMARY KEY, plan DECIMAL(12, 2), cost DECIMAL(12, 2));
INSERT INTO budget VALUES
	(1, 300.00, 120.00),
	(2, 200.00, 80.00),
	(3, 100.00, 40.00),
	(4, 50.00, 20.00);
