-- Sample content: what the content sync would store. Topics come in their stored order.
INSERT INTO topics (key, name, icon, excluded) VALUES ('news', 'News', 'e900', 0);
INSERT INTO topics (key, name, icon, excluded) VALUES ('sport', 'Sport', '263A', 0);
INSERT INTO topics (key, name, icon, excluded) VALUES ('whats-on', 'What''s On', NULL, 0);
INSERT INTO topics (key, name, icon, excluded) VALUES ('weather', 'Weather', NULL, 1);
INSERT INTO articles (id, topic_key, headline, url, type, tags, comments_enabled) VALUES ('a1', 'news', 'Tram line extension opens to passengers', 'https://news.example/news/a1', 'article', 'Transport', 1);
INSERT INTO articles (id, topic_key, headline, url, type, tags, comments_enabled) VALUES ('a2', 'news', 'Festival crowds break attendance record', 'https://news.example/news/a2', 'article', 'Festival,Culture', 1);
INSERT INTO articles (id, topic_key, headline, url, type, tags, comments_enabled) VALUES ('a3', 'news', 'Council budget: what changes this year', 'https://news.example/news/a3', 'article', 'Politics', 0);
INSERT INTO articles (id, topic_key, headline, url, type, tags, comments_enabled) VALUES ('a4', 'news', 'The city podcast: episode 12', 'https://news.example/news/a4', 'podcast', 'Podcast', 1);
INSERT INTO articles (id, topic_key, headline, url, type, tags, comments_enabled) VALUES ('a5', 'news', 'In pictures: the castle at sunrise', 'https://news.example/news/a5', 'gallery', 'Photos', 1);
INSERT INTO articles (id, topic_key, headline, url, type, tags, comments_enabled) VALUES ('a6', 'news', 'Hibs sign new striker', 'https://news.example/sport/a6', 'article', 'Football', 1);
INSERT INTO articles (id, topic_key, headline, url, type, tags, comments_enabled) VALUES ('a6', 'sport', 'Hibs sign new striker', 'https://news.example/sport/a6', 'article', 'Football', 1);
INSERT INTO articles (id, topic_key, headline, url, type, tags, comments_enabled) VALUES ('a7', 'sport', 'Hearts win the derby', 'https://news.example/sport/a7', 'article', 'Football', 1);
INSERT INTO contents (topic_key, article_id, type, value) VALUES ('news', 'a5', 'text', 'The castle was lit by the first light of the day.');
INSERT INTO contents (topic_key, article_id, type, value) VALUES ('news', 'a5', 'instagram', 'CastleSunrise1');
INSERT INTO contents (topic_key, article_id, type, value) VALUES ('news', 'a5', 'gallery', 'Castle at sunrise');
INSERT INTO contents (topic_key, article_id, parent_id, type, value) VALUES ('news', 'a5', '3', 'image', 'https://news.example/images/castle-1.jpg');
INSERT INTO contents (topic_key, article_id, parent_id, type, value) VALUES ('news', 'a5', '3', 'image', 'https://news.example/images/castle-2.jpg');
